/*
 * Holds billing results for one item, keyed by asset id, and notifies its observers when results
 * are stored or cleared, or when a refresh or no-result signal arrives. requestLoad hands the
 * registered ItemRequester a ResultCallback; results arriving through onResult are posted to the
 * handler, so storing and notifying run on that handler's thread, after which the requester's
 * onResultReady is called. getBestResult picks an owned result first and otherwise one with a
 * price.
 */
package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.net.models.ItemBundle;

import java.util.HashMap;
import java.util.Observable;

/**
 * Bridges background item results to interested Observers.
 *
 * Observers can subscribe and await data ready notifications.
 */
public class ItemObservable extends ItemState {

    public int itemId;
    public ItemBundle bundle;
    public ItemRequester listener;
    /**
     * Results keyed by asset id; a later result for the same id replaces the earlier one.
     */
    private HashMap<String, BillingManager.ItemResult> results;
    /**
     * True after clearResults or after a putResult with a null id, and false once a result is
     * stored.
     */
    public boolean loading;
    /**
     * Every result delivered through onResult is posted here before it is stored.
     */
    private Handler handler;

    /** Retains a handler for posting results. */
    public ItemObservable(int itemId,
                          ItemBundle itemBundle,
                          Handler uiHandler) {
        this.itemId = itemId;
        this.bundle = itemBundle;
        results = new HashMap<>();
        handler = uiHandler;
        loading = false;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Re-broadcasts a change in an observed object as its own change; without setChanged,
        // notifyObservers would do nothing.
        setChanged();
        notifyObservers();
    }

    public void putResult(String assetId, BillingManager.ItemResult result) {
        // A null asset id stores nothing and notifies no one; it only marks the item as loading.
        if (assetId == null) {
            loading = true;
        } else {
            results.put(assetId, result);
            loading = false;
            setChanged();
            notifyObservers();
        }
    }

    /** Sets the requester that loads results. */
    public void setListener(ItemRequester listener) {
        this.listener = listener;
    }

    /** Reset data. */
    public void clearResults() {
        // A new map replaces the old one rather than clearing it, and observers are told right
        // away.
        results = new HashMap<>();
        loading = true;
        setChanged();
        notifyObservers();
    }

    /**
     * Returns an owned result even if its price is null. Failing that, it returns one with
     * a price, or null. Because HashMap order is unspecified, the pick among several matches
     * is arbitrary.
     */
    public BillingManager.ItemResult getBestResult() {
        BillingManager.ItemResult mightbe = null;
        BillingManager.ItemResult best = null;
        // A single pass records the first owned result in best and the first priced one in
        // mightbe; an owned, unpriced result A beats an unowned result B priced "1.99".
        for (String key : results.keySet()) {
            BillingManager.ItemResult result = results.get(key);
            if (result != null) {
                if (result.isOwned() && best == null) {
                    best = result;
                }
                // Unpriced results can still win through the owned check above, but never as the
                // fallback.
                if (result.price == null) continue;
                if (mightbe == null) {
                    mightbe = result;
                }
            }
        }
        // With no owned result, the first priced one is used; if there is none, null is returned.
        if (best == null) {
            if (mightbe != null) {
                best = mightbe;
            } else {
                best = null;
            }
        }
        return best;
    }

    /** Observer can request load. */
    public void requestLoad() {
        // With no requester set, nothing is loaded and observers are not notified.
        if (listener != null) {
            listener.loadFor(this, new ResultCallback() {
                @Override
                public void onResult(final String id, final BillingManager.ItemResult result) {
                    // onResult may be called on any thread; postResult moves the work onto the
                    // handler.
                    postResult(id, result);
                }

                @Override
                public void onRefresh() {
                    // Unlike onResult, refresh and no-result notify observers directly on the
                    // calling thread.
                    notifyRefresh();
                }
                @Override
                public void onNoResult() {
                    notifyNoResult();
                }
            });
        }
    }

    private void postResult(final String id, final BillingManager.ItemResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null result stores nothing and is reported as a plain change notification.
                if (result == null) {
                    notifyNoResult();
                } else {
                    putResult(id, result);
                    if (listener != null) {
                        // The requester hears about the result only after observers have been
                        // notified.
                        listener.onResultReady();
                    }
                }
            }
        });
    }

    private void notifyNoResult() {
        // Passes no argument, so observers cannot tell this apart from a refresh or a new result.
        setChanged();
        notifyObservers();
    }

    private void notifyRefresh() {
        setChanged();
        notifyObservers();
    }

    public interface ItemRequester {
        public void loadFor(ItemObservable observable, ResultCallback caller);
        public void onResultReady();
    }



}
