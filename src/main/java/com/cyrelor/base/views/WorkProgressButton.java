/*
 * bind reads the WorkItem's download status, the work's availability and price, and the store
 * results it holds, then sets text, enabled state and progress in one pass. The first branch that
 * fits wins, so a download hides the purchase state entirely; findPrice feeds the price branch.
 * Nothing here listens for changes, so bind must be called again when the item changes.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;

import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.R;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.net.models.Work;

import java.util.Locale;

/**
 * Label, enabled state and progress come from the bound work item: its download while there is
 * one, otherwise its availability and the store's answer for its SKUs.
 */
public class WorkProgressButton extends ProgressButton {

    private WorkItem controller;

    public WorkProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkItem getController() {
        return controller;
    }

    /**
     * o must be a WorkItem, otherwise this throws ClassCastException. Call it on the UI thread.
     */
    public void bind(final BaseItemObservable o) {
        controller = (WorkItem) o;
        final Work work = controller.work;
        final AssetProvider.LoadStatus status = controller.downloadStatus;

        // Full progress is the default, so only a download that is not COMPLETE shows partial
        // progress.
        float progress = 1f;
        if (status != null) {
            // A ready download opens the reader (after the update prompt when one is available);
            // any other download in progress is cancelled by a tap.
            if (status.getState() != AssetProvider.LoadStatus.LoadState.COMPLETE) {
                progress = status.getProgress();
            }
            if (!status.isReady()) {
                setText(R.string.cancel);
            } else if (controller.updateAvailable) {
                setText(R.string.work_update_update);
            } else {
                setText(R.string.read_label);
            }
            // Whatever the download's state, a tap stays possible to cancel or open it.
            setEnabled(true);

        } else if (work.availability() != Work.Availability.AVAILABLE) {
            setText(R.string.unavailable);
            setEnabled(false);

        } else if (work.isFree()) {
            setText(R.string.download);
            setEnabled(true);

        } else {
            final BillingManager.ItemResult best = controller.findBestSku();
            final String price = findPrice();

            // Ownership is checked before the price, so a bought work shows Download rather than
            // its price.
            if (best != null && best.isOwned()) {
                setText(R.string.download);
                setEnabled(true);
            } else if (price != null) {
                setText(price);
                setEnabled(true);
            } else if (controller.loading) {
                // The store could not be asked.
                setText(R.string.iab_error);
                setEnabled(false);
            } else if (best != null) {
                // The store knows none of the work's SKUs.
                setText(R.string.unavailable);
                setEnabled(false);
            } else {
                // No answer from the store yet: a tap starts the purchase.
                setText(R.string.download);
                setEnabled(true);
            }
        }

        // Applied after the branches so every path sets it, including those that leave it at 1.
        setProgress(progress);
        invalidate();
    }

    /** The price of the first of the work's SKUs the store has priced, or null. */
    private String findPrice() {
        if (controller.work.skus != null) {
            for (String sku : controller.work.skus) {
                BillingManager.ItemResult result = controller.getSku(sku.toLowerCase(Locale.US));
                if (result != null && result.price != null) {
                    return result.price;
                }
            }
        }
        return null;
    }
}
