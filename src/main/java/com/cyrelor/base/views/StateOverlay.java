/*
 * A thin wrapper: each method passes its call to the one drawable, and only setState also reaches
 * back to the view, to redraw it.
 */
package com.cyrelor.base.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A state drawable (pressed or focused highlight) drawn over a view. The view hands on its size,
 * its drawable state and its canvas.
 */
public class StateOverlay {

    private final View view;
    private final Drawable drawable;

    public StateOverlay(View view, Drawable drawable) {
        this.view = view;
        this.drawable = drawable;
    }

    /**
     * The only place bounds are set, so it must run before the first draw for the drawable to
     * cover the view.
     */
    public void setSize(int width, int height) {
        drawable.setBounds(0, 0, width, height);
    }

    /** Redraws the view when the new state changes the drawable. */
    public void setState(int[] state) {
        if (drawable.isStateful() && drawable.setState(state)) {
            view.invalidate();
        }
    }

    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }
}
