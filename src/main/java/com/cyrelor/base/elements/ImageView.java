/*
 * Places one image inside the element's bounds: the constructor loads either an animated sprite or
 * a single still bitmap, which may be masked, into an inner platform ImageView. updateLayout then
 * scales and aligns that content by hand through an image matrix, and it runs again each time
 * setRootSize reports a new size. The content size kept at construction is the basis for every
 * later scale calculation. Fire and notify events start and stop the sprite animation.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.command.FireCommand;
import com.cyrelor.base.command.NotifyCommand;
import com.cyrelor.base.element.Container;
import com.cyrelor.base.element.ImageElement;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class ImageView extends ContainerView implements FireCommand.FireListener, NotifyCommand.NotifyListener {
    /**
     * Used only for the mask decode: it forces 32-bit ARGB and turns off density scaling, so the
     * mask keeps its file's pixel size and its red channel has a full 8 bits.
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inScaled = false;
    }

    // Takes the mask's alpha from its red channel
    static final ColorMatrixColorFilter alphaMaskFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            1, 0, 0, 0, 0
    }));

    /**
     * With DST_IN the colour pixels already on the canvas keep their colour, scaled by the
     * filtered mask's alpha. A white mask pixel keeps the colour pixel and a black one clears it.
     * Filtering is off because the mask is drawn unscaled.
     */
    static final Paint alphaMaskPaint = new Paint();
    static {
        alphaMaskPaint.setFilterBitmap(false);
        alphaMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        alphaMaskPaint.setColorFilter(alphaMaskFilter);
    }

    private final android.widget.ImageView imageView;
    private final String alignment;
    private final ImageElement.ImageScale scaling;
    private final Container.XY offset;
    private final float contentWidth;
    private final float contentHeight;
    private final SpriteDrawable frames;

    public ImageView(Context context, ImageElement spec, AssetProvider assets, String bundleId, String layoutId) throws IOException {
        super(context, spec, assets, bundleId, layoutId);

        this.alignment = spec.imageAlignment;
        this.scaling = spec.imageScale;
        this.offset = spec.imageOffset;
        this.imageView = new android.widget.ImageView(context);

        // Each sprite frame is decoded as a Drawable, and a frame that fails to decode is skipped,
        // so the animation may hold fewer frames than the spec lists. The content size comes from
        // the sprite drawable, not from any single frame.
        if (spec.sprite != null) {
            frames = new SpriteDrawable(spec.sprite.loops);
            for (ImageElement.Frame frame : spec.sprite.frames) {
                Drawable frameDrawable = Drawable.createFromStream(assets.openFile(bundleId, frame.src), frame.src);
                if (frameDrawable != null) {
                    this.frames.addFrame(frameDrawable, (int) frame.duration);
                }
            }
            imageView.setImageDrawable(frames);
            this.contentWidth = frames.getIntrinsicWidth();
            this.contentHeight = frames.getIntrinsicHeight();
        } else {
            this.frames = null;

            Bitmap bitmap;
            // The first match wins: the 2x mask, which masks the 2x colour image, then the plain
            // 2x colour image, then the 1x mask, then plain src. A 2x file is always preferred
            // over a 1x one.
            if (spec.alphaMask2x != null) {
                bitmap = loadMaskedBitmap(assets, bundleId, spec.src2x, spec.alphaMask2x);
            } else if (spec.src2x != null) {
                bitmap = BitmapFactory.decodeStream(assets.openFile(bundleId, spec.src2x));
            } else if (spec.alphaMask != null) {
                bitmap = loadMaskedBitmap(assets, bundleId, spec.src, spec.alphaMask);
            } else {
                bitmap = BitmapFactory.decodeStream(assets.openFile(bundleId, spec.src));
            }
            imageView.setImageBitmap(bitmap);

            // A failed decode leaves a 1x1 content size, so the divisions in updateLayout never
            // divide by zero.
            if (bitmap == null) {
                this.contentWidth = 1;
                this.contentHeight = 1;
            } else {
                this.contentWidth = bitmap.getWidth();
                this.contentHeight = bitmap.getHeight();
            }
        }

        // Index 0 places the image beneath any children the container has already added.
        addView(imageView, 0);
    }

    /**
     * The result is sized to the colour image and the mask is drawn at the origin. Colour pixels
     * outside the mask's rectangle are left unmasked. When either file fails to decode, the colour
     * image is returned as it is, or null.
     */
    private Bitmap loadMaskedBitmap(AssetProvider assets, String bundleId, String src, String mask) throws IOException {
        Bitmap colorBitmap = BitmapFactory.decodeStream(assets.openFile(bundleId, src));
        Bitmap maskBitmap = BitmapFactory.decodeStream(assets.openFile(bundleId, mask), null, decodeOptions);
        if (colorBitmap == null || maskBitmap == null) {
            return colorBitmap;
        }
        // The colour image is drawn first so the masked draw has destination pixels to keep or
        // clear.
        Canvas c = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(colorBitmap.getWidth(), colorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(bitmap);
        c.drawBitmap(colorBitmap, 0, 0, null);
        c.drawBitmap(maskBitmap, 0, 0, alphaMaskPaint);
        return bitmap;
    }

    @Override
    public void setRootSize(float rootWidth, float rootHeight) {
        super.setRootSize(rootWidth, rootHeight);
        // Any size change re-runs placement of the image.
        updateLayout();
    }

    /**
     * Computes a scale and a position for the content inside bounds, writes them to the image
     * matrix, and stores the drawn rectangle back into bounds. Example: bounds 400x300 and content
     * 200x200 give 2 by 1.5 for fill, 1.5 for aspect-fit and 2 for aspect-crop. With crop and
     * center, the 400x400 result lands at x 0, y -50.
     */
    void updateLayout() {
        float x, y, xScale, yScale;
        float availableWidth = bounds.getWidth();
        float availableHeight = bounds.getHeight();

        // Compute packing scale factors
        switch (scaling.mode) {
            case "fill":
                xScale = availableWidth / contentWidth;
                yScale = availableHeight / contentHeight;
                break;
            case "aspect-fit":
                xScale = yScale = Math.min(availableWidth / contentWidth, availableHeight / contentHeight);
                break;
            case "aspect-crop":
            // An unknown mode falls to aspect-crop, which covers the bounds and may overflow one
            // axis.
            default:
                xScale = yScale = Math.max(availableWidth / contentWidth, availableHeight / contentHeight);
                break;
        }

        // Multiply by explicit scale factor
        xScale *= scaling.value;
        yScale *= scaling.value;

        float scaledWidth = xScale * contentWidth;
        float scaledHeight = yScale * contentHeight;

        // Horizontal and vertical placement are read separately from the same alignment name, and
        // any name not listed centres the image on that axis.
        switch (alignment) {
            case "top-left":
            case "middle-left":
            case "bottom-left":
                x = 0;
                break;
            case "top-right":
            case "middle-right":
            case "bottom-right":
                x = availableWidth - scaledWidth;
                break;
            case "center":
            case "top-center":
            case "bottom-center":
            default:
                x = (availableWidth - scaledWidth) / 2;
                break;
        }

        switch (alignment) {
            case "top-left":
            case "top-center":
            case "top-right":
                y = 0;
                break;
            case "bottom-left":
            case "bottom-center":
            case "bottom-right":
                y = availableHeight - scaledHeight;
                break;
            case "middle-left":
            case "center":
            case "middle-right":
            default:
                y = (availableHeight - scaledHeight) / 2;
                break;
        }

        // The MATRIX scale type makes the inner view apply the matrix built below as it is.
        imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);

        // The offset is in spec units and is multiplied by bounds.scale. preScale applies before
        // the translation, so the content is scaled about its top-left corner and then moved to
        // tx, ty.
        Matrix m = new Matrix();
        float tx = x + offset.x * bounds.scale;
        float ty = y + offset.y * bounds.scale;
        m.setTranslate(tx, ty);
        m.preScale(xScale, yScale);
        imageView.setImageMatrix(m);

        bounds.setRect(tx, ty, tx + scaledWidth, ty + scaledHeight);
    }

    /**
     * Fire and notify only start and stop a sprite animation, and a still image ignores both.
     */
    @Override
    public void onFire() {
        if (frames != null) {
            frames.start();
        }
    }

    @Override
    public void onNotify() {
        if (frames != null) {
            frames.stop();
        }
    }
}
