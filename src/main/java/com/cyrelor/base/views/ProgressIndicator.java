/*
 * Progress bar container with three child bars (normal, fast, complete), of which setState keeps
 * one visible, and a clip that shows only the progress fraction of the width. setProgress and
 * startLoading choose the state and store the progress; dispatchDraw clips the children to it
 * using the size saved in onMeasure. The background must be a TransitionDrawable, driven
 * separately by a 50 ms transition.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.base.AppResources;

public class ProgressIndicator extends FrameLayout {

    private enum State { NORMAL, FAST, COMPLETE, LOADING }

    private TransitionDrawable transition;

    private float progress = 1f;
    private State state = State.NORMAL;

    private View normalBar;
    private View fastBar;
    private View completeBar;

    private int barWidth;
    private int barHeight;

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast fails unless the view's background is a TransitionDrawable.
        transition = (TransitionDrawable) getBackground();
    }

    public void animateTransition() {
        transition.startTransition(50);
    }

    public void resetTransition() {
        transition.resetTransition();
    }

    public void startLoading() {

        // Progress 1 removes the clip, so the dimmed normal bar shows at full width.
        progress = 1f;
        setState(State.LOADING);
    }

    /**
     * Set the progress of the progress indicator to indicate download/background processing progress.
     *
     * @param progress value in range [0f, 1f]
     * @param fast true if the download/processing is happening rapidly.
     */
    public void setProgress(float progress, boolean fast) {

        this.progress = progress;

        // Anything at or above 1 counts as complete; fast is ignored then.
        if (progress >= 1f) setState(State.COMPLETE);
        else if (fast) setState(State.FAST);
        else setState(State.NORMAL);
    }

    public void setState(State newState) {

        final State orig = state;

        state = newState;
        // Redraws on every call, because progress may have changed even when the state did not.
        invalidate();

        if (orig != state) {

            // Bars are looked up on the first real state change; the starting NORMAL state leaves
            // the layout's own visibilities until then.
            if (normalBar == null) {
                normalBar = findViewById(AppResources.Ids.progress_normal);
                fastBar = findViewById(AppResources.Ids.progress_fast);
                completeBar = findViewById(AppResources.Ids.progress_complete);
            }

            // Alpha is reset first so leaving LOADING undoes its dimming; LOADING then falls
            // through to NORMAL's visibility settings.
            normalBar.setAlpha(1f);

            switch (state) {

                case LOADING:
                    normalBar.setAlpha(0.8f);
                case NORMAL:
                    normalBar.setVisibility(View.VISIBLE);
                    fastBar.setVisibility(View.GONE);
                    completeBar.setVisibility(View.GONE);
                    break;

                case FAST:
                    normalBar.setVisibility(View.GONE);
                    fastBar.setVisibility(View.VISIBLE);
                    completeBar.setVisibility(View.GONE);
                    break;

                case COMPLETE:
                    normalBar.setVisibility(View.GONE);
                    fastBar.setVisibility(View.GONE);
                    completeBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        barWidth = getMeasuredWidth();
        barHeight = getMeasuredHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (progress < 1f) {
            // E.g. width 300 and progress 0.4 clip the children to the left 120 pixels.
            canvas.clipRect(0f, 0f, barWidth * progress, barHeight);
        }

        super.dispatchDraw(canvas);
    }
}
