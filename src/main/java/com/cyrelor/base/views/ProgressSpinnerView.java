/*
 * Loading spinner that inflates a layout holding both a system ProgressBar and a frame-animated
 * image, shows one of them according to an app property, and runs the image's animation only while
 * the window has focus.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;

public class ProgressSpinnerView extends FrameLayout {

    private Boolean useDefaultSpinner = true;

    public ProgressSpinnerView(Context context) {
        super(context);

        initViews(context);
    }

    public ProgressSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ProgressSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {

        // In the layout editor nothing is inflated and useDefaultSpinner stays true, so the focus
        // handler below touches no views.
        if (!this.isInEditMode()) {

            inflate(context, AppResources.LayoutRes.view_progress_spinner, this);

            useDefaultSpinner = Application.appProperties.getWaitSpinnerUsesSystemDefault();

            ImageView pageSpinner = (ImageView) findViewById(AppResources.Ids.page_spinner);
            ProgressBar defaultSpinner = (ProgressBar) findViewById(AppResources.Ids.default_spinner);

            // Either child may be absent from the layout, so each is null-checked before its
            // visibility is set.
            if (useDefaultSpinner) {

                if (defaultSpinner != null)
                    defaultSpinner.setVisibility(View.VISIBLE);

                if (pageSpinner != null)
                    pageSpinner.setVisibility(View.GONE);

            } else {

                if (defaultSpinner != null)
                    defaultSpinner.setVisibility(View.GONE);

                if (pageSpinner != null)
                    pageSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {

            if (!useDefaultSpinner) {
                // start animating page spinner
                ImageView pageSpinner = (ImageView) findViewById(AppResources.Ids.page_spinner);
                // The image's drawable must be an AnimationDrawable or this cast fails.
                AnimationDrawable animation = (AnimationDrawable) pageSpinner.getDrawable();
                animation.setCallback(pageSpinner);
                // Binds the drawable to the image view for redraws and makes it visible with
                // restart set before starting the frames.
                animation.setVisible(true, true);
                animation.start();
            }

        } else {

            if (!useDefaultSpinner) {
                ImageView pageSpinner = (ImageView) findViewById(AppResources.Ids.page_spinner);
                // Clears any view animation on the spinner before stopping the frames.
                pageSpinner.setAnimation(null);
                // The frame animation runs apart from the view animation; it restarts on focus.
                ((AnimationDrawable) pageSpinner.getDrawable()).stop();
            }
        }
    }
}
