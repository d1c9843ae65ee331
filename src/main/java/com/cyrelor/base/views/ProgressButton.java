/*
 * Abstract button with a fixed background color and white text that paints a mask color over the
 * part of its width beyond the current progress.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyrelor.base.AppResources;

@SuppressLint("AppCompatCustomView")
public abstract class ProgressButton extends Button {

    /**
     * Static, so every instance shares one paint whose color comes from the first instance's
     * resources.
     */
    private static Paint maskPaint = null;
    private float progress = 1f;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(getResources().getColor(AppResources.ColorRes.app_progress_button_color));
        setTextColor(Color.WHITE);

        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(getResources().getColor(AppResources.ColorRes.progress_button_mask));
        }
    }

    /**
     * Paint progress as a mask over the active part of the button.
     *
     * @param progress value in range [0f, 1f]
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // render out progress mask
        if (progress < 1f) {

            final int width = getWidth();

            // The mask covers from the progress point to the right edge: width 200 and progress
            // 0.25 mask 50 to 200; super.onDraw runs after, so the text stays on top.
            canvas.drawRect((progress * width), 0f, width, getHeight(), maskPaint);
        }

        super.onDraw(canvas);
    }
}
