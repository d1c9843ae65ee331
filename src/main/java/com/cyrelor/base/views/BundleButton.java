/*
 * Purchase or download button for an item bundle that picks its label and enabled state from the
 * bundle's item and its best billing result.
 */
package com.cyrelor.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.ItemObservable;
import com.cyrelor.base.net.models.ItemBundle;

public class BundleButton extends ProgressButton {

    private ItemObservable bundle;

    public BundleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBundle(final ItemObservable bundle) {
        this.bundle = bundle;
    }

    /**
     * The context must be an Activity, since the update is posted to its UI thread; the cast also
     * means the argument must be an ItemObservable.
     */
    public void bind(final BaseItemObservable o) {

        bundle = (ItemObservable) o;

        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final ItemBundle bundleItem = bundle.bundle;
                // May be null; each branch checks it before reading isOwned, priceQueried or
                // price.
                final BillingManager.ItemResult purchaseRecord = bundle.getBestResult();

                // Free bundles only tell owned (disabled) from not owned (Download, enabled).
                if (bundleItem.isFree()) {
                    if (purchaseRecord != null && purchaseRecord.isOwned()) {
                        setText(AppResources.StringRes.label_owned);
                        setEnabled(false);
                    } else {
                        setText(AppResources.StringRes.download);
                        setEnabled(true);
                    }

                } else {

                    // Paid bundles go through these checks in order: owned, no billing result,
                    // loading flag set, price not yet queried, then price present or not; only a
                    // known price leaves the button enabled.
                    if (purchaseRecord != null && purchaseRecord.isOwned()) {
                        setText(AppResources.StringRes.label_owned);
                        setEnabled(false);

                    } else if (purchaseRecord == null) {
                        setText(AppResources.StringRes.loading);
                        setEnabled(false);

                    } else {

                        // A set loading flag on the bundle shows the billing error label.
                        final boolean hasError = bundle.loading;

                        if (hasError) {

                            setText(AppResources.StringRes.iab_error);
                            setEnabled(false);

                        } else if (!purchaseRecord.priceQueried.get()) { // have not attempted to query price
                            setText(AppResources.StringRes.loading);
                            setEnabled(false);

                        } else {

                            // A queried price that came back null is shown as unavailable.
                            if (purchaseRecord.price != null) {
                                setText(purchaseRecord.price);
                                setEnabled(true);
                            } else {
                                setText(AppResources.StringRes.unavailable);
                                setEnabled(false);
                            }
                        }
                    }
                }
            }
        });
    }
}
