/*
 * Asks the platform in-app billing service for the prices and verified purchases of a set of SKUs,
 * and runs the buy flow for a single work. load hands query to a pool thread. query checks billing
 * support, reads the signed purchases, reads prices, and then builds one shared ItemResult per
 * item under every SKU that names it. purchase starts the store's buy screen and keeps the SKU and
 * callback in two fields. The host activity must pass its result to handleActivityResult, which
 * verifies the returned receipt and then reports through that callback.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBilling;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.ui.ResultLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the price and ownership of SKUs from Google Play's in-app billing service (API version 3)
 * and runs the purchase flow. The map given to the constructor ties each SKU to ask the store about
 * to every SKU of the same item; the result holds one status under each of them, lower-cased.
 *
 * A purchase only counts as owned when its signature checks out against the app's public key.
 *
 * The loader type is raw (its results are BillingResults), so that the Loader which
 * LoaderManager.getLoader hands back can be cast to it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BillingManager extends ResultLoader {
    private static final String TAG = "BillingManager";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    // These are the billing service's response codes, not Activity results; handleActivityResult
    // checks resultCode against Activity.RESULT_OK on its own.
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    // This request code goes to startIntentSenderForResult, and handleActivityResult ignores every
    // other code, so it must not clash with other requests of the host activity.
    private static final int REQUEST_PURCHASE = 42;

    // Only the keys are sent to getSkuDetails; the value sets are used only to find purchases and
    // as extra keys in the result.
    private final Map<String, ? extends Set<String>> skus;

    /** The purchase waiting for its activity result. */
    private String pendingSku;
    // Set only after the buy screen has been started, and cleared by handleActivityResult or by a
    // failed purchase. A second purchase call overwrites both fields, so only one purchase is
    // tracked at a time.
    private BaseItemObservable.ResultCallback pendingCallback;

    public BillingManager(Context context, Map<String, ? extends Set<String>> skus) {
        super(context);
        this.skus = skus;
    }

    /**
     * The SKU to buy a work with: the first that names the work's id, otherwise the first one.
     * Null when there are no SKUs.
     */
    public static String findSku(String workId, List<String> skus) {
        // Example: workId "Moon" with skus [pack_all, moon_ep1] returns moon_ep1 through the
        // case-insensitive substring test; with no match it falls back to pack_all.
        if (skus == null || skus.isEmpty()) {
            return null;
        }
        if (workId != null) {
            for (String sku : skus) {
                if (sku.toLowerCase(Locale.US).contains(workId.toLowerCase(Locale.US))) {
                    return sku;
                }
            }
        }
        return skus.get(0);
    }

    /** The billing service is a blocking call, so the store is asked off the main thread. */
    @Override
    protected void load() {
        // query catches RemoteException and JSONException itself, so those failures still reach
        // deliverResult as a BillingResult with its error set.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deliverResult(query());
            }
        });
    }

    private BillingResult query() {
        Context context = getContext();
        String packageName = context.getPackageName();
        IInAppBillingService service = InAppBilling.connect(context);
        try {
            // Support is checked first, so an unsupported device gets an error result before any
            // other service call.
            int supported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE);
            if (supported != RESULT_OK) {
                return new BillingResult(new IllegalStateException("in-app billing not supported: " + supported));
            }

            // Purchases are read before prices. A getPurchases failure throws RemoteException and
            // ends the whole query in the catch below.
            HashMap<String, CyrelorPurchase> purchases = loadPurchases(service, packageName);

            // Prices of the SKUs asked for, by lower-cased SKU.
            HashMap<String, String> prices = new HashMap<>();
            // With no SKUs, getSkuDetails is skipped and both prices and statuses stay empty.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.keySet()));
                Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
                int response = details.getInt("RESPONSE_CODE");
                if (response != RESULT_OK) {
                    return new BillingResult(new IllegalStateException("getSkuDetails failed: " + response));
                }
                // productId is lower-cased so it matches the lower-cased keys that are looked up
                // below.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject product = new JSONObject(json);
                    prices.put(product.getString("productId").toLowerCase(Locale.US), product.getString("price"));
                }
            }

            // An item is owned through any of its SKUs.
            HashMap<String, ItemResult> statuses = new HashMap<>();
            // The purchase of the main SKU wins; otherwise the first owned SKU among the others is
            // used. Example: key "Pack" with others {p1, p2} and only p2 owned gives p2's
            // purchase.
            for (Map.Entry<String, ? extends Set<String>> entry : skus.entrySet()) {
                String sku = entry.getKey().toLowerCase(Locale.US);
                CyrelorPurchase purchase = purchases.get(sku);
                for (String other : entry.getValue()) {
                    if (purchase == null) {
                        purchase = purchases.get(other.toLowerCase(Locale.US));
                    }
                }
                String price = prices.get(sku);
                // An error is set only when the store neither priced nor sold the SKU, so an owned
                // item without a price still counts as known.
                String error = (purchase == null && price == null) ? "unknown product: " + sku : null;
                ItemResult result = new ItemResult(price, purchase, error);
                // Every status built by a query is marked, including ones that carry an error;
                // results built in purchase stay unmarked.
                result.priceQueried.set(true);

                // The same ItemResult object is stored under the main SKU and under each other
                // SKU. A SKU listed under two items ends with the status of whichever item the
                // loop visits later.
                statuses.put(sku, result);
                for (String other : entry.getValue()) {
                    statuses.put(other.toLowerCase(Locale.US), result);
                }
            }
            return new BillingResult(statuses);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "query failed", e);
            return new BillingResult(e);
        }
    }

    /** The owned purchases whose receipts check out, by lower-cased SKU. */
    private static HashMap<String, CyrelorPurchase> loadPurchases(IInAppBillingService service, String packageName)
            throws RemoteException, JSONException {
        Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != RESULT_OK) {
            throw new RemoteException("getPurchases failed: " + response);
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        HashMap<String, CyrelorPurchase> purchases = new HashMap<>();
        // Entry i of the data list is checked with entry i of the signature list, so the two must
        // line up. A purchase that fails verification is skipped and does not fail the query.
        for (int i = 0; i < data.size(); i++) {
            CyrelorPurchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
            if (purchase != null) {
                purchases.put(purchase.skuId.toLowerCase(Locale.US), purchase);
            }
        }
        return purchases;
    }

    /**
     * The purchase described by the store's purchase data, or null when there is none or its
     * signature does not check out against the app's public key.
     */
    private static CyrelorPurchase verifiedPurchase(String purchaseData, String signature) throws JSONException {
        if (purchaseData == null || signature == null) {
            return null;
        }
        JSONObject json = new JSONObject(purchaseData);
        CyrelorPurchase purchase = new CyrelorPurchase();
        // The id falls back to the purchaseToken when the data carries no orderId.
        purchase.id = json.optString("orderId", json.optString("purchaseToken"));
        purchase.skuId = json.getString("productId");
        purchase.type = CyrelorPurchase.TYPE_NAME_PURCHASE;
        // receipt and json both keep the raw purchase data, which is also the text the signature
        // is checked against.
        purchase.receipt = purchaseData;
        purchase.json = purchaseData;

        boolean valid;
        try {
            valid = purchase.verifyReceipt(signature, PublicKeyConfig.publicKeyFull, purchaseData);
        } catch (IllegalArgumentException e) {
            // The signature is not Base64.
            valid = false;
        }
        if (!valid) {
            Log.w(TAG, "verifiedPurchase: signature does not match for " + purchase.skuId);
            return null;
        }
        return purchase;
    }

    /**
     * Buys the work's SKU. A free work needs no payment and is reported at once; an SKU already
     * owned is reported when its receipt checks out. Otherwise the store's purchase screen is
     * started and handleActivityResult reports the outcome. Anything else ends in onNoResult.
     */
    public void purchase(Activity activity, String workId, List<String> workSkus,
                         BaseItemObservable.ResultCallback callback, boolean isFree) {
        String sku = findSku(workId, workSkus);
        String key = (sku != null) ? sku.toLowerCase(Locale.US) : null;
        // A free work is reported before the SKU or activity is checked, with an ItemResult
        // holding no price, purchase or error; key may then be null.
        if (isFree) {
            callback.onResult(key, new ItemResult(null, null, null));
            return;
        }
        if (key == null || activity == null) {
            callback.onNoResult();
            return;
        }

        String packageName = activity.getPackageName();
        IInAppBillingService service = InAppBilling.connect(activity);
        try {
            // workId is passed as the developer payload of the buy intent.
            Bundle answer = service.getBuyIntent(API_VERSION, packageName, key, ITEM_TYPE, workId);
            int response = answer.getInt("RESPONSE_CODE");
            if (response == RESULT_OK) {
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                // The SKU and callback are stored before the screen starts, because
                // handleActivityResult needs them when the result arrives.
                pendingSku = key;
                pendingCallback = callback;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE,
                        new Intent(), 0, 0, 0);
                return;
            }
            if (response == RESULT_ITEM_ALREADY_OWNED) {
                // An already-owned SKU is read again from the store's purchase list, so it is
                // reported only when its signature checks out; otherwise control falls through to
                // onNoResult.
                CyrelorPurchase purchase = loadPurchases(service, packageName).get(key);
                if (purchase != null) {
                    callback.onResult(key, new ItemResult(null, purchase, null));
                    return;
                }
            }
            Log.w(TAG, "purchase: " + key + " not available, response " + response);
        } catch (RemoteException | JSONException | IntentSender.SendIntentException e) {
            Log.e(TAG, "purchase: " + key + " failed", e);
        }
        // Every path that reaches here ends in onNoResult. The pending fields are cleared here
        // too, because a SendIntentException can be thrown after they were set above.
        pendingSku = null;
        pendingCallback = null;
        callback.onNoResult();
    }

    /**
     * Takes the result of the store's purchase screen. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        // The pending fields are read and cleared before the callback runs, so a repeated result
        // for the same request reports nothing.
        String sku = pendingSku;
        BaseItemObservable.ResultCallback callback = pendingCallback;
        pendingSku = null;
        pendingCallback = null;
        if (callback == null) {
            return true;
        }

        CyrelorPurchase purchase = null;
        // A missing RESPONSE_CODE extra counts as success. A cancelled screen or an absent data
        // intent ends in onNoResult.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", RESULT_OK) == RESULT_OK) {
            try {
                purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                Log.e(TAG, "handleActivityResult: bad purchase data", e);
            }
        }
        if (purchase != null) {
            // The callback gets the lower-cased SKU stored when the purchase started, not the
            // productId from the returned data.
            callback.onResult(sku, new ItemResult(null, purchase, null));
        } else {
            callback.onNoResult();
        }
        return true;
    }

    /**
     * The store's answer for one SKU: its price, the purchase when owned, or an error when the store
     * knows no such product.
     */
    public static final class ItemResult {
        public final String price;
        public final CyrelorPurchase purchase;
        public final String error;
        /** Set once the store has been asked for the price. */
        public final AtomicBoolean priceQueried = new AtomicBoolean(false);

        public ItemResult(String price, CyrelorPurchase purchase, String error) {
            this.price = price;
            this.purchase = purchase;
            this.error = error;
        }

        public boolean isOwned() {
            return purchase != null;
        }
    }

    /**
     * The statuses by lower-cased SKU, or the error that stopped the query.
     */
    public static final class BillingResult {
        public final HashMap<String, ItemResult> statuses;
        public final Throwable error;

        public BillingResult(HashMap<String, ItemResult> statuses) {
            this.statuses = statuses;
            this.error = null;
        }

        /**
         * The error form carries an empty statuses map rather than null, so callers can look up a
         * SKU without checking error first.
         */
        public BillingResult(Throwable error) {
            this.statuses = new HashMap<>();
            this.error = error;
        }
    }
}
