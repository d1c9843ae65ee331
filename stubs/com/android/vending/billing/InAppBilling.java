// Stand-in for the Google Play Store app's in-app billing service (bound in a real device through
// the intent com.android.vending.billing.InAppBillingService.BIND), which cannot be had here.
// connect hands out one in-process IInAppBillingService that answers unpaid: it knows a price
// for each product from its own price list, nothing is owned and no purchase completes. Only a
// test's own call (setOwned) marks a product owned, with the purchase data and signature the test
// gives; the app still checks that signature against its own public key.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class InAppBilling {

    private static final String TAG = "InAppBilling";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The store's own price list: a product is priced by the tier its id ends with
     * (e.g. "work.1234.tier2"). Products of no tier are unknown to the store.
     */
    private static final String[][] PRICE_TIERS = {
            {".tier1", "$0.99"},
            {".tier2", "$1.99"},
            {".tier3", "$2.99"},
            {".tier4", "$3.99"},
            {".tier5", "$4.99"},
    };

    /** Products marked owned by a test: product id to {purchase data, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private static final IInAppBillingService service = new IInAppBillingService() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" is supported here; the store also answers OK for "subs" where
            // subscriptions are available.
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                String price = priceOf(sku);
                if (price == null) {
                    continue;
                }
                try {
                    // Unlike the store, which gives each product's configured title, description
                    // and local price, this answer uses the id as title and description and a
                    // price from the id's suffix.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", price)
                            .put("title", sku)
                            .put("description", sku)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            // No purchase completes here: there is no purchase screen to hand out.
            Log.i(TAG, "getBuyIntent: " + sku + " (purchases are not available)");
            Bundle answer = new Bundle();
            synchronized (owned) {
                // No BUY_INTENT is ever returned, unlike the store, which gives a PendingIntent of
                // its purchase screen on success.
                answer.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                // The type and continuationToken are ignored and no INAPP_CONTINUATION_TOKEN is
                // returned; everything owned comes in one answer.
                for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                    items.add(entry.getKey());
                    data.add(entry.getValue()[0]);
                    signatures.add(entry.getValue()[1]);
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    };

    private InAppBilling() {
    }

    /** The billing service, as binding to the Play Store would give it. */
    public static IInAppBillingService connect(Context context) {
        // Returns at once, whereas the real service arrives asynchronously through a
        // ServiceConnection after bindService.
        return service;
    }

    /**
     * For tests only: the store reports the product as owned, with the given purchase data (the
     * v3 JSON: orderId, productId, purchaseToken…) and signature. Null purchase data makes it
     * unowned again.
     */
    public static void setOwned(String sku, String purchaseData, String signature) {
        synchronized (owned) {
            if (purchaseData == null) {
                owned.remove(sku);
            } else {
                owned.put(sku, new String[] {purchaseData, signature});
            }
        }
    }

    private static String priceOf(String sku) {
        String lower = sku.toLowerCase(Locale.US);
        for (String[] tier : PRICE_TIERS) {
            if (lower.endsWith(tier[0])) {
                return tier[1];
            }
        }
        return null;
    }
}
