// Stand-in for Google Play's in-app billing service, version 3 (the AIDL interface
// com.android.vending.billing.IInAppBillingService that the Play Store app serves), which is not
// served by Maven Central. Only the calls BillingManager makes are declared, with the v3 names,
// arguments and Bundle keys; InAppBilling hands out the in-process stand-in that answers them.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Unlike the interface generated from the AIDL file, which extends android.os.IInterface and nests
 * a Stub class, this one extends nothing.
 */
public interface IInAppBillingService {

    /** Response code 0 (BILLING_RESPONSE_RESULT_OK) if the type of purchase is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Details of the products named under ITEM_ID_LIST in skusBundle: RESPONSE_CODE and
     * DETAILS_LIST, one JSON object (productId, type, price, title, description) per known product.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** RESPONSE_CODE and, on success, BUY_INTENT, a PendingIntent of the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * The products the user owns: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST,
     * INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST, in the same order.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
