/*
 * Combines a Work with its local download status and purchase results and reports every change to
 * java.util.Observable observers. While a download runs, the item observes the ScriptProvider's
 * LoadStatus, and update() reposts observer notifications onto the handler. startPurchase chooses
 * between an owned SKU, a free work, a subscription-limit stop or handing off to the Listener. The
 * successful paths call requestScript, which expects a 302 redirect and starts the download from
 * its Location URL on the handler's thread. readyPending connects handleRedirect to update(), so
 * that Listener.onReady fires once when the new download becomes ready.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.cyrelor.base.BillingManager.ItemResult;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.core.util.ListUtils;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.DialogHelper;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.userdata.SeriesData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Object that combines work and script data for use in a list element.
 */
public final class WorkItem extends BaseItemObservable implements Observer {
    private static final String TAG = WorkItem.class.getSimpleName();

    private final Context context;
    private final Handler handler;

    public final int position;
    public final Work work;

    /**
     * Set only by refreshDownloadStatus, when the download is complete and the provider's stored
     * work is missing or has a different latestVersion.
     */
    public boolean updateAvailable;

    /**
     * While this status is not complete, the item is registered as its observer. It is replaced by
     * refreshDownloadStatus and handleRedirect.
     */
    public LoadStatus downloadStatus;
    /**
     * True after reset() until putSku stores a result.
     */
    public boolean loading;
    public ReaderPrefs.DownloadRecord lastRead;

    /**
     * Keyed by SKU name. startPurchase looks names up lower-cased with Locale.US, so entries must
     * be stored in that form to be found.
     */
    private HashMap<String, ItemResult> skuStatuses;
    public Listener listener;
    /**
     * True only between handleRedirect and the first ready, error or cancel report, or
     * cancelDownload.
     */
    private boolean readyPending = false;

    /**
     * Created once, so update() posts the same instance each time.
     */
    private final Runnable notifyRunnable;

    public WorkItem(final Context context, Handler handler, int position, Work work) {
        this.context = context;
        this.handler = handler;
        this.position = position;
        this.work = work;

        this.skuStatuses = new HashMap<String, ItemResult>();
        this.loading = false;

        this.notifyRunnable = new Runnable() {
            @Override
            public void run () {
                setChanged();
                notifyObservers();
            }
        };

        // Runs last because it reads the download status and may register this item as an
        // observer, which needs work and context set.
        loadLastRead();
    }

    public void loadLastRead() {
        ReaderPrefs readerPrefs = ReaderPrefs.getInstance(context);
        lastRead = readerPrefs.getLastRead(work.id);

        refreshDownloadStatus();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener and stops observing the status, so later download reports no longer reach
     * this item.
     */
    public void detach() {
        this.listener = null;
        if (downloadStatus != null) {
            downloadStatus.deleteObserver(this);
        }
    }

    /**
     * Replaces the map rather than clearing it, so every stored SKU result is discarded, then
     * notifies observers of the loading state.
     */
    public void reset() {
        this.loading = true;
        this.skuStatuses = new HashMap<String, ItemResult>();

        setChanged();
        notifyObservers();
    }

    /**
     * A null name is ignored without any notification.
     */
    public void putSku(String skuName, ItemResult result) {
        if (skuName != null) {
            skuStatuses.put(skuName, result);
            this.loading = false;

            setChanged();
            notifyObservers();
        }
    }

    /** The stored result for an SKU name (lower-cased), or null. */
    public ItemResult getSku(String skuName) {
        return skuStatuses.get(skuName);
    }

    /**
     * Returns the first owned result found, otherwise the first with an error, otherwise null.
     * HashMap order is unspecified, so "first" among several matches is arbitrary. For example,
     * {a: owned, b: error} gives a, and {b: error} gives b.
     */
    public ItemResult findBestSku() {
        ItemResult successResult = null;
        ItemResult failedResult = null;
        ItemResult errorResult = null;
        for (String sku: skuStatuses.keySet()) {
            ItemResult skuStatus = skuStatuses.get(sku);

            if (skuStatus != null) {
                if (skuStatus.isOwned() && successResult == null) {
                    successResult = skuStatus;
                }

                if (skuStatus.error != null && failedResult == null) {
                    failedResult = skuStatus;
                }
            }
        }

        if (successResult != null) {
            return successResult;
        }

        if (failedResult != null) {
            return failedResult;
        }

        return errorResult;
    }

    // Re-read the current download status and check whether an update is available
    public void refreshDownloadStatus() {
        // Unregisters from the old status before replacing it, so that status no longer calls
        // update().
        if (downloadStatus != null) {
            downloadStatus.deleteObserver(this);
        }

        ScriptProvider scriptProvider = ScriptProvider.getInstance();
        downloadStatus = scriptProvider.getStatus(work.id);
        // Cleared first, so every path that finds no newer version leaves it false, including an
        // IOException.
        updateAvailable = false;
        if (downloadStatus != null) {
            if (downloadStatus.getState() == LoadState.COMPLETE) {
                // Evaluate the download status to determine if there is an update
                try {
                    Work newWork = scriptProvider.getWork(work.id);
                    if (newWork == null || !newWork.latestVersion.equals(work.latestVersion)) {
                        updateAvailable = true;
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "refreshDownloadStatus: updateAvailable check failed", e);
                }
            } else {
                // The download is still running, so the item observes it to see completion, error
                // or cancellation.
                downloadStatus.addObserver(this);
            }
        }
    }

    /**
     * Reads this.downloadStatus rather than the observable argument.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (downloadStatus == null) {
            return;
        }

        switch (downloadStatus.getState()) {
            case COMPLETE:
                // We are done observing downloadStatus
                downloadStatus.deleteObserver(this);
                break;

            case ERROR:
                showError(R.string.error_download);
                // fall through!

            case CANCELED:
                // Error and cancel both clear readyPending, which stops onReady, and drop the work
                // from the subscription cache when subscriptions are on.
                readyPending = false;
                if (work != null && work.id != null) {
                    if (Application.appProperties.isSubscriptionEnabled()) {
                        Application application = (Application) context.getApplicationContext();
                        SeriesData subscriptionCache = application.getSubscriptionCache();
                        subscriptionCache.removeSubscription(work.id);
                    }
                    refreshDownloadStatus();  // re-request download status to get the correct state for this work
                }
                break;
        }

        // After a refresh, downloadStatus may be a new object or null, hence the null check. Since
        // error and cancel cleared readyPending, only a report on the armed download can fire
        // onReady.
        if (readyPending && downloadStatus != null && downloadStatus.isReady() && listener != null) {
            Log.d(TAG, "update: firing onReady: work=" + work.id);
            readyPending = false;
            listener.onReady(work);
        }

        // Observers are notified on the handler's thread rather than on the caller of update().
        if (handler != null && notifyRunnable != null) {
            handler.post(notifyRunnable);
        }
    }

    public void cancelDownload() {
        readyPending = false;
        ScriptProvider.getInstance().cancelDownload(work.id);
    }

    /**
     * The loop stops at the first owned SKU; otherwise result holds the last SKU's lookup, which
     * may be null. For example, SKUs [A, B] with A owned give A, and with neither owned give B's
     * entry.
     */
    public void startPurchase() {
        // Check for existing availability first
        Work.Availability availability = work.availability();

        ItemResult result = null;
        for (String skuName: work.skus) {
            result = this.skuStatuses.get(skuName.toLowerCase(Locale.US));
            if (result != null && result.isOwned()) {
                break;
            }
        }

        AppProperties properties = Application.appProperties;
        // When the purchase is absent or is a subscription, a work that belongs to one of the
        // user's subscriptions is blocked once the cached count reaches the limit. For example, a
        // limit of 3 with a count of 3 stops here.
        if (properties.isSubscriptionEnabled()) {
            int limit = properties.getSubscriptionLimit();

            Application application = (Application) context.getApplicationContext();
            SeriesData subscriptionCache = application.getSubscriptionCache();

            CyrelorPurchase purchase = (result != null) ? result.purchase : null;
            if ((purchase == null || purchase.type.equals("subscription")) && subscriptionCache != null) {
                List<SubscriptionItem> subscriptions = work.subscriptions;
                List<UserSubscription> userSubscriptions = subscriptionCache.getSubscriptions();

                for (SubscriptionItem subscriptionItem: ListUtils.nonNull(subscriptions)) {
                    for (UserSubscription userSubscription: ListUtils.nonNull(userSubscriptions)) {
                        if (userSubscription.subscription.equals(subscriptionItem.id) && subscriptionCache.getSubscriptionCount() >= limit) {
                            if (listener != null) {
                                listener.onSubscriptionLimitReached(work, limit);
                            }
                            notifyNotAvailable();
                            return;
                        }
                    }
                }
            }
        }

        // The branches are checked in order. An unavailable work ends silently, and with no
        // listener the last branch does nothing, with no notification.
        if (availability == Work.Availability.NOT_AVAILABLE || availability == Work.Availability.NOT_AVAILABLE_REGION) {
            // Do nothing!
        } else if (skuStatuses.size() > 0 && result != null && result.isOwned()) {
            // The SKU is available
            requestScript(result);
        } else if (!PurchaseConfig.getInstance(context).isEnabled() && work.isFree()) {
            // The work is free
            requestScript(null);
        } else if (listener != null) {
            // Let the listener start the purchase
            listener.onActionRequired(this, new ResultCallback() {
                @Override
                public void onResult(String skuName, ItemResult result) {
                    onSkuResult(skuName, result);
                }

                @Override
                public void onRefresh() {
                    notifyChange();
                }

                @Override
                public void onNoResult() {
                    notifyNotAvailable();
                }
            });
        }
    }

    /**
     * Three outcomes are possible: "read" reports onLoadStarted, "update" starts the purchase and
     * reports onEmpty, and any other dismissal reports onError. Each button clears the dismiss
     * listener first, so closing the dialog after a click does not also report onError.
     */
    public void showUpdateDialog(Context activity, final LoadingCallback loadingCallback) {
        String message = String.format(Locale.getDefault(),
                activity.getResources().getString(
                        R.string.work_update_available_message),
                        work.fullName
        );

        CharSequence title = activity.getText(R.string.work_update_available_title);
        CharSequence read = activity.getText(R.string.work_update_read);
        CharSequence update = activity.getText(R.string.work_update_update);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(FontManager.styleBold(title))
                .setMessage(FontManager.styleRegular(message))
                .setNegativeButton(FontManager.styleRegular(read), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        loadingCallback.onLoadStarted();
                    }
                })
                .setPositiveButton(FontManager.styleRegular(update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        startPurchase();
                        loadingCallback.onEmpty();
                    }
                })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingCallback.onError();
            }
        });

        dialog.show();
        // Applied after show(), once the dialog's views exist.
        DialogHelper.applyDividerColor(contextThemeWrapper, dialog);
    }

    private void onSkuResult(final String skuName, final ItemResult result) {
        // Run on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null result reports the work unavailable; otherwise the SKU is stored and its
                // script requested.
                if (result == null) {
                    // There was no success - notify our listeners.
                    notifyNotAvailable();
                } else {
                    // There was a success!
                    putSku(skuName, result);
                    requestScript(result);
                }
            }
        });
    }

    private void notifyChange() {
        setChanged();
        notifyObservers();
    }

    /**
     * The listener hears first, then observers are notified.
     */
    private void notifyNotAvailable() {
        if (listener != null) {
            listener.onUnavailable(work);
        }

        setChanged();
        notifyObservers();
    }

    /**
     * The server answers with a 302 redirect, which Retrofit delivers to failure(), so success()
     * is treated as a download error. The result only decides whether the subscription cache is
     * updated.
     */
    public void requestScript(final ItemResult result) {
        BackgroundApiClient client = BackgroundApiClient.getInstance(context);
        client.workScript(work.id, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // We are expecting a redirect not the actual success body
                Log.w(TAG, "unexpected success on redirect");
                showError(R.string.error_download);
            }

            @Override
            public void failure(RetrofitError error) {
                final Response response = error.getResponse();
                if (response != null && response.getStatus() == 302) {
                    Log.d(TAG, "workScript.success");

                    // The work is added to the cache for each of its subscriptions that matches
                    // one the user holds, but only when the purchase is absent or a subscription
                    // and both subscriptions and purchasing are enabled.
                    CyrelorPurchase purchase = (result != null) ? result.purchase : null;
                    if ((purchase == null || purchase.type.equals("subscription")) && Application.appProperties.isSubscriptionEnabled() && PurchaseConfig.getInstance(context).isEnabled()) {
                        Application application = (Application) context.getApplicationContext();
                        SeriesData subscriptionCache = application.getSubscriptionCache();
                        List<UserSubscription> userSubscriptions = (subscriptionCache != null) ? subscriptionCache.getSubscriptions() : null;

                        for (SubscriptionItem subscriptionItem: ListUtils.nonNull(work.subscriptions)) {
                            for (UserSubscription userSubscription: ListUtils.nonNull(userSubscriptions)) {
                                if (subscriptionCache != null && userSubscription.subscription.equals(subscriptionItem.id)) {
                                    subscriptionCache.addSubscription(work);
                                }
                            }
                        }
                    }

                    // We need to make sure we are posting to the HandlerThread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleRedirect(response);
                        }
                    });
                } else {
                    // Any other status, or a failure with no response at all, ends the pending
                    // ready check and shows an error.
                    Log.d(TAG, "workScript.error");
                    readyPending = false;
                    // We need to make sure we are posting to the HandlerThread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError(R.string.error_download);
                        }
                    });
                }
            }
        });
    }

    private void handleRedirect(Response response) {
        // Retrofit stores the Location header in the response.
        List<Header> headers = response.getHeaders();
        String url = null;
        // Takes the first header named exactly "Location"; the comparison is case-sensitive.
        for (Header header: headers) {
            if ("Location".equals(header.getName())) {
                url = header.getValue();
                break;
            }
        }

        if (url == null) {
            Log.e(TAG, "workScript.success: failed to find script redirect url (Location)");
            showError(R.string.error_download);
        } else {
            Log.d(TAG, "workScript.success: url=" + url);
            ScriptProvider scriptProvider = ScriptProvider.getInstance();
            // Starts the download and switches this item to observing the new status.
            downloadStatus = scriptProvider.downloadWork(work.id, url);
            // Series data is saved only for works linked to a series, as SeriesLoader does.
            if (work.series != null && work.series.id != null) {
                ReaderPrefs.getInstance(context).saveSeriesData(work.series, work.id);
            }
            // Arms the one-time onReady check in update() for this download, before the first
            // report it may get.
            readyPending = true;
            downloadStatus.addObserver(this);

            setChanged();
            notifyObservers();

            if (listener != null) {
                listener.onDownloadStarted(work.id);
            }
        }
    }

    /**
     * The toast is posted to the handler's thread, while observers are notified at once on the
     * calling thread. The message format receives the work's fullName.
     */
    private void showError(final int messageId) {
        if (context != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    String message = String.format(
                        Locale.getDefault(),
                        context.getString(messageId),
                        work.fullName
                    );
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
        setChanged();
        notifyObservers();
    }

    /**
     * onActionRequired receives a ResultCallback whose onResult leads back to onSkuResult, so a
     * completed purchase requests the script.
     */
    public interface Listener {
        void onDownloadStarted(String workId);
        void onReady(Work work);
        void onSubscriptionLimitReached(Work work, int limit);
        void onUnavailable(Work work);
        void onActionRequired(WorkItem workItem, ResultCallback callback);
    }
}
