package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.cyrelor.base.AppResources;

/**
 * Overlay placed among its owner's children. It fills the owner's drawn shape with a stripe
 * pattern in color and slides a second masked layer horizontally by maskX.
 */
@SuppressLint("ViewConstructor")
public class HighlightView extends View {
    public int color;
    private ContainerView owner;

    private final Paint bitmapPaint = new Paint();
    private final Paint layerPaint = new Paint();
    private Bitmap highlightBitmap; // Stripe pattern combined with the highlight mask drawable
    private Bitmap maskBitmap; // Capture of the owner's drawing, used to mask the highlight
    private Bitmap stripeBitmap; // A transparent stripe and a colored stripe side by side
    private Paint gradientPaint;
    private RectF maskBounds;
    private Rect maskRect;
    private float maskOffset;
    private static final int STRIPE_BITMAP_WIDTH = 20;
    private static final int STRIPE_BITMAP_HEIGHT = 1;

    public HighlightView(ContainerView owner, int color) {
        super(owner.getContext());
        this.owner = owner;
        // color must be set before createStripeBitmap, which paints with it.
        this.color = color;
        layerPaint.setFilterBitmap(false);
        layerPaint.setColor(0xFF00FF00);
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        stripeBitmap = createStripeBitmap();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bitmaps are dropped so the next onDraw rebuilds them at the new size.
        maskRect = new Rect(0, 0, w, h);
        maskBounds = new RectF(0, 0, w, h);
        maskBitmap = null;
        highlightBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When either bitmap is missing, recreate both; once the owner's capture exists,
        // create a new gradientPaint, which will be used to draw the gradient part of the highlight.
        if (maskBitmap == null || highlightBitmap == null) {
            int width = getWidth();
            int height = getHeight();
            // The owner's capture is the alpha mask, so stripes show only where the owner drew
            // non-transparent pixels.
            maskBitmap = owner.captureBitmap(width, height);
            highlightBitmap = createMaskBitmap(width, height);
            if (maskBitmap != null) {
                BitmapShader maskShader = new BitmapShader(maskBitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                BitmapShader highlightShader = new BitmapShader(stripeBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                ComposeShader composeShader = new ComposeShader(highlightShader,
                        maskShader, PorterDuff.Mode.DST_IN);
                gradientPaint = new Paint();
                gradientPaint.setColor(Color.BLUE);
                gradientPaint.setStyle(Paint.Style.FILL);
                gradientPaint.setShader(composeShader);
            }
        }
        // Draw the gradient part of the highlight.
        canvas.drawRect(maskBounds, gradientPaint);
        // Clip the canvas to the mask bounds and apply the layerPaint layer
        // (flags: has alpha layer | clip to layer).
        canvas.saveLayer(maskBounds, layerPaint, 20);
        // Set the offset of the mask.
        canvas.translate(maskOffset, 0);
        if (highlightBitmap != null) {
             // If the highlightBitmap is ready, then we are ready to animate the mask.
             canvas.drawBitmap(highlightBitmap, maskRect, maskRect, bitmapPaint);
        }
        canvas.restore(); // Remove the saveLayer.
    }

    private Bitmap createStripeBitmap() {
        // 20 x 1 pixels: the left 10 are transparent and the right 10 take color. Tiled with
        // REPEAT, this gives vertical stripes with a 20 px period.
        Bitmap stripe = Bitmap.createBitmap(STRIPE_BITMAP_WIDTH, STRIPE_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas stripeCanvas = new Canvas(stripe);
        Paint paint = new Paint();
        paint.setColor(color);
        stripeCanvas.drawRect(STRIPE_BITMAP_WIDTH / 2, 0f, STRIPE_BITMAP_WIDTH, STRIPE_BITMAP_HEIGHT, paint);
        return stripe;
    }

    /**
     * On OutOfMemoryError the error is logged and the bitmap is returned, or null if allocation
     * itself failed; onDraw skips drawing a null highlightBitmap.
     */
    private Bitmap createMaskBitmap(int width, int height) {
        Bitmap mask = null;
        try {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            Bitmap letterTemplate = BitmapFactory.decodeResource(getContext().getResources(),
                AppResources.DrawableIds.highlight_mask_update);
            letterTemplate = Bitmap.createScaledBitmap(letterTemplate, width, height, false);
            BitmapShader shader = new BitmapShader(stripeBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            bitmapPaint.setShader(shader);
            maskCanvas.drawPaint(bitmapPaint); // Fill the mask canvas with the stripe pattern
            // Draw the highlight mask image on top of the stripe pattern
            maskCanvas.drawBitmap(letterTemplate, maskRect, maskRect, bitmapPaint);
        } catch (OutOfMemoryError oom) {
            Log.e("HighlightView", "Out of memory error while trying to allocate highlight view mask.");
        }
        return mask;
    }

    @Keep // Animated through the "maskX" property in ContainerView.startClickableHighlightView
    public void setMaskX(float offset) {
        maskOffset = offset;
        invalidate();
    }
}
