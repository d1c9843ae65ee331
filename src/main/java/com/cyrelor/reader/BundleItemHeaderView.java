/*
 * Header view for a bundle. It fills in the name, sub-name and cover image and inserts an
 * expandable description just above the bundle button. It observes an ItemObservable to keep the
 * button in step. On a tap, a signed-in user triggers requestLoad with the button disabled, and
 * anyone else gets a dialog that opens AccountActivity on sign-in. Detaching calls reset, which
 * removes the description and clears the observable's observers, so a later bind rebuilds them.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.ItemObservable;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.views.BundleButton;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.ItemDescriptionView;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

public class BundleItemHeaderView extends LinearLayout implements Observer {
    /**
     * Non-null means the one-time setup in bind has run; reset clears it.
     */
    private ItemDescriptionView descriptionView;
    /**
     * Kept so reset can remove the observers registered on it.
     */
    private ItemObservable observable;
    private BundleButton bundleButton;

    public BundleItemHeaderView(Context context) {
        super(context);
    }

    public BundleItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BundleItemHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching removes the description and every observer registered on the observable; the
        // next bind sets them up again.
        reset();
    }

    /**
     * bind may run more than once. The description, observer and click listener are set up only on
     * the first call after construction or reset; texts and cover reload on every call.
     */
    public void bind(final ItemBundle bundle, final ItemObservable observable) {
        TextView bundleNameView = (TextView)findViewById(R.id.bundle_name);
        TextView bundleSubNameView = (TextView)findViewById(R.id.bundle_subName);
        ImageView bundleBackgroundImage = (ImageView)findViewById(R.id.bundle_cover);
        bundleButton = (BundleButton) findViewById(R.id.bundle_button);

        bundleNameView.setText(bundle.name);
        bundleSubNameView.setText(bundle.subName);

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        if (descriptionView == null) {
            // Inflated without attaching so it can be inserted at a chosen index at the end of
            // this block.
            descriptionView = (ItemDescriptionView) inflater.inflate(R.layout.view_work_description, this, false);
            descriptionView.bind(bundle);
            descriptionView.setExpanded(false);

            this.observable = observable;
            // Registering and then calling update once makes the button show the current state
            // without waiting for the first notification.
            this.observable.addObserver(this);
            bundleButton.setBundle(observable);
            update(observable, null); // manually update for the first time
            bundleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    if (PurchaseConfig.getInstance(context).isLoggedIn()) {
                        // Disabled before requestLoad, so a disabled view ignores further taps
                        // while the load is requested.
                        bundleButton.setEnabled(false);
                        observable.requestLoad();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog))
                                .setTitle(R.string.sign_in_required_label)
                                .setMessage(R.string.bundle_sign_in_dialog_message)
                                .setPositiveButton(R.string.sign_in_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // AccountActivity reads this extra, and "extra_signin"
                                        // opens its sign-in screen.
                                        Intent intent = new Intent(context, AccountActivity.class)
                                                .putExtra("extra_account_intent",
                                                "extra_signin");
                                        context.startActivity(intent);
                                    }
                                })
                                .create();

                        alertDialog.show();
                    }
                }
            });

            // Inserting at the button's index places the description just above it and pushes the
            // button down.
            addView(descriptionView, indexOfChild(bundleButton));
        }

        // gets optimized size cover image
        ImageLayoutManager.Layout layoutDimensions = ImageLayoutManager.getInstance().getLayout(getResources());
        // Picks the cover URL that best fits a 16:9 image at the three-column width of the current
        // layout. Picasso reloads it on every bind.
        String url = ClosestSizeResolver.resolveClosest(
                bundle.cover,
                16.0 / 9.0,
                layoutDimensions.column3Width);
        Picasso.with(getContext())
                .load(url)
                .into(bundleBackgroundImage);
    }

    /**
     * Undoes what the first bind set up; the name, cover and button views stay for the next bind.
     * deleteObservers removes every observer, not only this view.
     */
    public void reset() {
        removeView(descriptionView);
        descriptionView = null;
        if (observable != null) {
            observable.deleteObservers();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only ItemObservable notifications are handled.
        if (observable instanceof ItemObservable) {
            // Relies on bind having set bundleButton before any notification arrives.
            bundleButton.bind((ItemObservable) observable);
        }
    }
}
