package com.cyrelor.base.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Base group for element views. Lifecycle calls and mask compositing reach only children that are
 * ContainerViews; any other child is drawn as an ordinary view and skipped by the lifecycle walks.
 */
public abstract class BaseView extends ViewGroup {
    /**
     * Shared by every instance, so changing it affects all masked drawing. It is the layer paint
     * of the mask layer in drawChild: with DST_IN, restoring that layer keeps the content beneath
     * only where the mask has alpha, scaled by that alpha.
     */
    protected static final Paint maskPaint = new Paint();
    protected static final int transparentColor = Color.argb(0, 0, 0, 255);

    static {
        maskPaint.setFilterBitmap(false);
        maskPaint.setColor(0xFF00FF00);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context) {
        super(context);
    }

    /**
     * Recurses through nested ContainerViews only; a non-ContainerView child ends the walk on its
     * branch.
     */
    public void prepareChildren() {
        int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) child;
                containerView.prepareChildren();
            }
        }
    }

    public void pauseChildren() {
        int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) child;
                containerView.pauseChildren();
            }
        }
    }

    public void resumeChildren() {
        int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) child;
                containerView.resumeChildren();
            }
        }
    }

    /**
     * Links child elements with their masks/maskees-- this allows each pair (maskee, mask)
     * to know about each other, so that a layer can be created to combine the two.
     */
    protected void linkMaskViews() {
        // Keyed by the mask's key, valued by the view it masks. If two children name the same mask
        // key, the later one in child order overwrites the earlier, so only it gets linked.
        final HashMap<String, ContainerView> childMap = new HashMap<>();
        final int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView) {
                // We only care about ContainerViews-- others don't support masking.
                final ContainerView containerView = (ContainerView) child;
                if (containerView.element.mask != null) {
                    childMap.put(containerView.element.mask.id, containerView);
                }
            }
        }
        // Now do another loop to confirm the mask-maskee relationship.
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView) {
                // We only care about ContainerViews-- others don't support masking.
                final ContainerView containerView = (ContainerView) child;
                // A second pass is needed because a mask may come before or after its maskee in
                // child order. Only siblings inside this group can be linked.
                final ContainerView mask = childMap.get(containerView.element.key);
                if (mask != null) {
                    // containerView is the mask of the mapped view, so hook them up!
                    mask.maskChild = containerView;
                    mask.setLayerType(View.LAYER_TYPE_HARDWARE, null); // We will be using offscreen buffers
                    // The mask stays INVISIBLE afterwards, because ContainerView.setAlpha leaves
                    // visibility alone once maskParent is set.
                    containerView.maskParent = mask;
                    containerView.setVisibility(INVISIBLE); // mask shouldn't be drawn on its own
                }
            }
        }
    }

    /**
     * Each masked child costs two offscreen layers per frame. The two saveLayer calls below must
     * stay paired with the two restore calls, or later siblings are drawn into the mask layer.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Masked views are drawn into layers together with their masks.
        boolean more;
        if (child instanceof ContainerView) {
            final ContainerView maskedView = (ContainerView) child;
            if (maskedView.maskChild != null) {
                // child has a mask (maskChild), so draw to a temp layer, then apply the mask and draw that.
                final ContainerView maskView = maskedView.maskChild;
                // Returns false, asking for no further frames, when the result would be invisible:
                // the mask alpha is under 0.01, or the maskee has zero alpha or is not VISIBLE.
                if (maskView.getAlpha() < 0.01 || child.getAlpha() == 0 || child.getVisibility() != VISIBLE) {
                    return false;
                }
                // Get the mask's bounding rect in parent coordinates, and we'll clip the drawing to that.
                final RectF maskScreenRc = maskView.bounds.getScreenRect();
                // Parent view may be a transparent layer itself, in which case
                // we need to get its drawing rect and pass that to saveLayer().
                final RectF parentRect;
                // A ContainerView parent uses its base rect, which starts at its own origin, as
                // the layer bounds.
                if (this instanceof ContainerView) {
                    final ContainerView parentView = (ContainerView) this;
                    parentRect = parentView.bounds.getBaseRect();
                } else {
                    // This isn't a ContainerView, so just use its full drawing area.
                    parentRect = new RectF(0, 0, getWidth(), getHeight());
                }
                // Create a new "layer" to be rendered off-screen, which we'll use for the mask stuff.
                canvas.saveLayer(parentRect, null, Canvas.ALL_SAVE_FLAG);
                // Set the clip region to the bounding rect of the mask, so we don't draw outside of it.
                canvas.clipRect(maskScreenRc);
                // Draw the maskedView into the "layer" we just created.
                more = super.drawChild(canvas, maskedView, drawingTime);
                // Now create yet another "layer" (in OpenGLES parlance, this is just an offscreen buffer).
                canvas.saveLayer(parentRect, maskPaint, Canvas.ALL_SAVE_FLAG);
                // Clear the temp layer to transparent before we render the mask into it.
                canvas.drawColor(transparentColor);
                // Draw the mask into the new "layer", with maskPaint in effect-- remember
                // it sets the color to full alpha-green, and sets xfer to DST_IN.
                more |= super.drawChild(canvas, maskView, drawingTime);
                // Restore once to apply the maskPaint--
                canvas.restore();
                // -- and again to restore the clip and transform.
                canvas.restore();
            } else {
                more = super.drawChild(canvas, child, drawingTime);
            }
        } else {
            more = super.drawChild(canvas, child, drawingTime);
        }
        return more;
    }

    /**
     * Maps a point from this view's coordinates into the child's untransformed local space:
     * subtract the child's left and top, then apply the inverse of its transform matrix. With left
     * 100, top 50 and no transform, (130, 70) becomes (30, 20). result is written even on a miss,
     * so callers should use it only when true is returned. The range is half-open: x equal to the
     * width misses.
     */
    protected boolean hitTestChild(float xParent, float yParent, View child, float[] result) {
        final int left = child.getLeft();
        final int top = child.getTop();
        result[0] = xParent - left;
        result[1] = yParent - top;
        final Matrix matrix = new Matrix();
        final Matrix childMatrix = child.getMatrix();
        childMatrix.invert(matrix);
        matrix.mapPoints(result);
        return result[0] >= 0 && result[0] < child.getWidth() &&
            result[1] >= 0 && result[1] < child.getHeight();
    }
}
