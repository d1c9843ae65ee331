/*
 * Image view that forces a 16:9 height from its width, reports the result to an optional listener,
 * and draws a state overlay above the image that follows the view's drawable states, such as
 * pressed.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyrelor.base.AppResources;

@SuppressLint("AppCompatCustomView")
public class AspectImageView extends ImageView {

    public static interface AspectListener {
        void onMeasured(AspectImageView view, int widthMeasure, int heightMeasure);
    }

    private AspectListener listener = null;
    private final StateOverlay overlay;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlay = new StateOverlay(this, getResources().getDrawable(AppResources.DrawableIds.over_state));
    }

    public void setListener(final AspectImageView.AspectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // 0.5625 is 9/16, rounded to nearest: width 1080 gives 607.5 + 0.5, so height 608.
        final int height = (int) (0.5625f * width + 0.5f);

        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // The overlay is sized after the measured dimensions are set, so it matches the whole
        // view.
        overlay.setSize(getMeasuredWidth(), getMeasuredHeight());

        if (listener != null) listener.onMeasured(this, width, height);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        overlay.setState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        overlay.jumpToCurrentState();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the overlay sits above the image.
        super.draw(canvas);

        overlay.draw(canvas);
    }
}
