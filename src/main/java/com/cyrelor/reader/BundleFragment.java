/*
 * onActivityCreated fetches the bundle by the id argument; on success the UI thread adds the
 * prepared header, binds it to a new ItemObservable whose listener is this fragment, runs a first
 * store query and hands a BundleListener host the cover URLs. As the observable's ItemRequester,
 * the fragment answers loadFor with a BillingManager query and onResultReady with either downloads
 * of the bundle's works or a purchase. billing and caller hold only the latest query, which
 * onActivityResult and the purchase both use.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.ItemObservable;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.BundleButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A bundle: its header (name, sub-name, cover, description and button) above the list of its
 * sections. The host hears of the cover once the bundle has loaded.
 */
public class BundleFragment extends BrowseFragment implements ItemObservable.ItemRequester {

    public interface BundleListener {
        void onCoverLoaded(Map<String, String> urls);
    }

    private BundleItemHeaderView headerView;
    private ItemObservable observable;
    private BillingManager billing;
    private BaseItemObservable.ResultCallback caller;

    /**
     * Arguments survive re-creation of the fragment, unlike constructor parameters; id names the
     * bundle to fetch.
     */
    public static BundleFragment newInstance(String itemId, String loaderType) {
        BundleFragment fragment = new BundleFragment();
        Bundle args = new Bundle();
        args.putString("id", itemId);
        args.putString("type", loaderType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The header sits above the list, not in it, once the bundle is bound: it clears itself when
     * detached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        headerView = new BundleItemHeaderView(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels, e.g. 24 at density 2.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        headerView.setPadding(padding, padding, padding, padding);
        ImageView cover = new ImageView(context);
        cover.setId(R.id.bundle_cover);
        cover.setAdjustViewBounds(true);
        headerView.addView(cover);
        TextView name = new TextView(context);
        name.setId(R.id.bundle_name);
        name.setTextSize(20);
        headerView.addView(name);
        TextView subName = new TextView(context);
        subName.setId(R.id.bundle_subName);
        headerView.addView(subName);
        // Built in code, so it gets a null attribute set.
        BundleButton button = new BundleButton(context, null);
        button.setId(R.id.bundle_button);
        headerView.addView(button);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the list fill whatever height the header leaves once it
        // is added above.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BackgroundApiClient.getInstance(getActivity()).bundle(getArguments().getString("id"), new Callback<ItemBundle>() {
            @Override
            public void success(final ItemBundle bundle, Response response) {
                // A null activity means the fragment was detached while the request ran, so the
                // result is dropped.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // BackgroundApiClient calls back on its HTTP thread: the views and the Handler need
                // the UI one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The header goes into the window only once bound, so that it has an
                        // observable to clear when detached; a screen already left gets none.
                        if (getView() == null) {
                            return;
                        }
                        ((ViewGroup) getView()).addView(headerView, 0, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        observable = new ItemObservable(0, bundle, new Handler());
                        observable.setListener(BundleFragment.this);
                        headerView.bind(bundle, observable);
                        // The first load only stores the result, so the button leaves Loading
                        // signed in or not.
                        loadFor(observable, null);
                        // A host that does not implement BundleListener gets no cover.
                        if (activity instanceof BundleListener) {
                            ((BundleListener) activity).onCoverLoaded(bundle.cover);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch is only logged; the header is never added and no store query
                // runs.
                Log.e("BundleFragment", "bundle error = " + error);
            }
        });
    }

    /**
     * Asks the store about the bundle's SKU. With no caller (the first load) the result is only
     * stored; a tap's load hands it to the caller, so onResultReady acts on it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void loadFor(final ItemObservable item, final BaseItemObservable.ResultCallback caller) {
        // findSku picks one SKU to key the result by; the store is asked about the whole skus set
        // under that key, lowercased with Locale.US as in WorkProgressButton's lookups.
        String sku = BillingManager.findSku(item.bundle.id, item.bundle.skus);
        final String key = (sku != null) ? sku.toLowerCase(Locale.US) : null;
        HashMap<String, HashSet<String>> skus = new HashMap<>();
        // With no SKU found the key is null and the BillingManager gets an empty map.
        if (key != null) {
            skus.put(key, new HashSet<>(item.bundle.skus));
        }
        // Each call replaces billing and caller, so onActivityResult and the purchase in
        // onResultReady act on the latest query.
        this.caller = caller;
        billing = new BillingManager(getActivity(), skus);
        billing.registerListener(1, new Loader.OnLoadCompleteListener<BillingManager.BillingResult>() {
            @Override
            public void onLoadComplete(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult result) {
                // This is the parameter caller captured by the listener, not the field, so each
                // query reports to the caller of its own call even after a later one.
                if (caller == null) {
                    item.putResult(key, result.statuses.get(key));
                } else {
                    caller.onResult(key, result.statuses.get(key));
                }
            }
        });
        // The listener is registered before loading starts so the delivered result has somewhere
        // to go.
        billing.startLoading();
    }

    /**
     * The purchase flow's answer, forwarded by BundleActivity, goes to the billing that started it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests this billing does not claim, or any arriving before a query exists, go to the
        // default handling.
        if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A tap's result is stored: an owned or free bundle downloads its works, any other starts the
     * purchase, whose outcome comes back through the same caller.
     */
    @Override
    public void onResultReady() {
        BillingManager.ItemResult result = observable.getBestResult();
        ItemBundle bundle = observable.bundle;
        // && binds tighter than ||: a free bundle downloads even when result is null, and that
        // null then reaches requestScript.
        if (bundle.isFree() || result != null && result.isOwned()) {
            // sections and each section's objects must be non-null, or the loop throws
            // NullPointerException.
            for (Category section : bundle.sections) {
                for (Item item : section.objects) {
                    if ("work".equals(item.type)) {
                        // Only work entries download; each gets a fresh Work carrying just its id
                        // and fullName, driven by its own WorkItem.
                        Work work = new Work();
                        work.id = item.id;
                        work.fullName = item.fullName;
                        new WorkItem(getActivity(), new Handler(), 0, work).requestScript(result);
                    }
                }
            }
        } else {
            // Both billing and caller here are the fields, set by the most recent loadFor.
            billing.purchase(getActivity(), bundle.id, bundle.skus, caller, false);
        }
    }
}
