/*
 * Base for touch-driven container views: on non-TV devices it adds a tap indicator image, lays it
 * out as a centred square one fifth of the view's width, and lets subclasses fade it out once the
 * user interacts.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.element.Container;
import com.cyrelor.base.bundle.AssetProvider;

import java.io.IOException;

public abstract class InteractiveView extends ContainerView {
    /**
     * The system's short animation time, read from resources on the first construction and shared
     * by every instance. The value -1 marks it as not yet read.
     */
    private static int animDuration = -1;

    private android.widget.ImageView indicator;

    public InteractiveView(Context context, Container spec, AssetProvider assets, String bundleId, String layoutId) throws IOException {
        super(context, spec, assets, bundleId, layoutId);

        if (animDuration == -1) {
            animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // Tap indicator
        if (Application.deviceType != Application.DeviceType.TV) {
            indicator = new android.widget.ImageView(context);
            indicator.setImageResource(AppResources.DrawableIds.interactivity_indicator);
            indicator.setScaleType(android.widget.ImageView.ScaleType.CENTER);
            indicator.setAdjustViewBounds(true);
            addView(indicator);
        }
    }

    @Override
    protected void layoutFullSize(View child, int width, int height) {
        if (child == indicator) {
            // Example: width 1000 and height 600 give size 200, left 400 and top 200. The added
            // 0.5 rounds to the nearest pixel.
            int size = (int) (0.2 * width + 0.5);
            int left = (int) ((width - size) / 2.0 + 0.5);
            int top = (int) ((height - size) / 2.0 + 0.5);
            child.layout(left, top, left + size, top + size);
        } else {
            super.layoutFullSize(child, width, height);
        }
    }

    /**
     * The field is cleared at once, so later calls do nothing and layout stops special-casing the
     * indicator. The local copy lets the view still be removed when the fade ends.
     */
    protected void hideIndicator() {
        if (indicator != null) {
            final View old = indicator;
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(animDuration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeView(old);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            indicator.startAnimation(anim);
            indicator = null;
        }
    }
}
