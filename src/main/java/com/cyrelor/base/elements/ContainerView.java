package com.cyrelor.base.elements;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.element.Container;
import com.cyrelor.base.element.Element;
import com.cyrelor.base.element.ImageElement;
import com.cyrelor.base.element.PanoElement;
import com.cyrelor.base.element.ParallaxElement;
import com.cyrelor.base.views.RootView;

import java.io.IOException;

/**
 * View for one Container element. Translations are held in element units and multiplied by
 * bounds.scale when applied, so setScale must run before setRootSize or layout. Mask links made by
 * linkMaskViews change how invalidation and the setters behave.
 */
@SuppressLint("ViewConstructor")
public class ContainerView extends BaseView {
    public final Container element;
    protected final ScaledBounds bounds;
    private final Paint strokePaint;
    private Paint fillPaint;
    ContainerView maskChild;
    ContainerView maskParent;
    private HighlightView highlightView;
    private ObjectAnimator highlightAnimator;
    private HighlightView clickHighlightView;

    /**
     * Chooses the view class from element.type; each cast assumes the element object matches its
     * type string. An unrecognized type is logged and yields null.
     */
    public static ContainerView createView(Context context, Element element,
                                           AssetProvider assetProvider, String bundleId,
                                           String layoutId) throws IOException {
        final ContainerView view;
        switch (element.type) {
            case "parallax":
                view = new ParallaxView(context, (ParallaxElement) element, assetProvider, bundleId, layoutId);
                break;
            case "pano":
                view = new PanoView(context, (PanoElement) element, assetProvider, bundleId,
                    layoutId);
                break;
            case "image":
                view = new ImageView(context, (ImageElement) element, assetProvider, bundleId,
                    layoutId);
                break;
            case "container":
                view = new ContainerView(context, (Container) element, assetProvider, bundleId,
                    layoutId);
                break;
            default:
                Log.w("ContainerView", "ignoring unrecognized element type=" + element.type);
                view = null;
                break;
        }
        return view;
    }

    public ContainerView(Context context,
                         Container element,
                         AssetProvider assetProvider,
                         String bundleId,
                         String layoutId
    )
        throws IOException {
        super(context);
        this.element = element;
        // bounds must exist before setScaleX, setScaleY and setRotation below, since those
        // overrides mark it dirty.
        bounds = new ScaledBounds();
        setWillNotDraw(false); // we will do our own drawing, but still render children
        if (element.altText != null) {
            setContentDescription(element.altText);
        }
        // No stroke paint unless the border has positive width; its stroke width is set later by
        // setScale.
        if (element.border == null) {
            strokePaint = null;
        } else {
            if (element.border.thickness > 0) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setColor(element.border.color);
                strokePaint.setStyle(Paint.Style.STROKE);
            } else {
                strokePaint = null;
            }
        }
        setAlpha(element.opacity);
        setScaleX(element.scale.x);
        setScaleY(element.scale.y);
        setRotation(element.rotation.zRotation);
        for (Container e : element.children) {
            // All children are added before linkMaskViews runs, so masks and maskees among them
            // can find each other.
            addView(createView(context, e, assetProvider, bundleId, layoutId));
        }
        linkMaskViews();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @SuppressLint("NewApi")
    public void setScale(float scale) {
        // The new scale is stored first because setTranslationX and setTranslationY multiply by
        // bounds.scale.
        float priorScale = bounds.scale;
        bounds.setScale(scale);
        // A prior scale of 0 means this is the first call, so translation comes from
        // element.offset. After that, the current pixel translation is divided by the old scale to
        // recover element units, then rescaled: offset 10 at scale 2 is 20 px, and a change to
        // scale 3 gives 20 / 2 * 3 = 30 px.
        if (priorScale == 0) {
            setTranslationX(element.offset.x);
            setTranslationY(element.offset.y);
        } else {
            setTranslationX(getTranslationX() / priorScale);
            setTranslationY(getTranslationY() / priorScale);
        }
        int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                ContainerView containerChild = (ContainerView) child;
                containerChild.setScale(scale);
            }
        }
        if (strokePaint != null) {
            // At least one element unit wide before scaling: a border width of 0.5 at scale 2
            // gives a 2 px stroke.
            strokePaint.setStrokeWidth(Math.max(1f, element.border.thickness) * scale);
        }
    }

    /**
     * Sizes this view to the space left after its margins, in pixels. Margins are element units
     * scaled by bounds.scale: root 400, margins 10 + 10 and scale 2 give 360. Each child receives
     * this size as its own root size.
     */
    public void setRootSize(float rootWidth, float rootHeight) {
        // Subtract margins to get our allotted size.
        final float width = rootWidth - (element.margin.left + element.margin.right) * bounds.scale;
        final float height = rootHeight - (element.margin.top + element.margin.bottom) * bounds.scale;
        if (width < 1 || height < 1) {
            // Too small to be seen, so don't bother doing more work.
            return;
        }

        bounds.setSize(width, height);

        // Make sure the border stroke is entirely inside the clipRect.
        if (element.border != null && element.border.thickness > 0) {
            // A stroke is centered on its rect, so insetting by half the width keeps it inside.
            bounds.inset(strokePaint.getStrokeWidth() / 2);
        }

        final int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                ((ContainerView) child).setRootSize(width, height);
            }
        }
        // Shaders are built for this width and height, so they are rebuilt on every call.
        initFill(width, height);
        initStroke(width, height);
    }

    public void layoutInParent() {
        final float marginLeft = element.margin.left * bounds.scale;
        final float marginTop = element.margin.top * bounds.scale;
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 12.5 becomes
        // 13.
        final int left = (int) (marginLeft + 0.5);
        final int top = (int) (marginTop + 0.5);
        final int right = (int) (marginLeft + bounds.getWidth() + 0.5);
        final int bottom = (int) (marginTop + bounds.getHeight() + 0.5);
        layout(left, top, right, bottom);
        // Left and top just changed, and the cached screen rect depends on them.
        bounds.dirty = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are AT_MOST the rounded base rect. The default View measurement takes the
        // spec size for AT_MOST, so this view measures to its base rect whatever the parent
        // offered.
        final RectF baseRect = bounds.getBaseRect();
        final int exactWidthSpec = MeasureSpec.makeMeasureSpec((int)(baseRect.width() + 0.5),
            MeasureSpec.AT_MOST);
        final int exactHeightSpec = MeasureSpec.makeMeasureSpec((int)(baseRect.height() + 0.5),
            MeasureSpec.AT_MOST);
        measureChildren(exactWidthSpec, exactHeightSpec);
        super.onMeasure(exactWidthSpec, exactHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                ((ContainerView)child).layoutInParent();
            } else {
                layoutFullSize(child, width, height);
            }
        }
    }

    // By default, child ContainerViews are laid out themselves,
    // but overriding subclasses can override this method
    // to lay out child (non-ContainerView) children as well.
    protected void layoutFullSize(View child, int width, int height) {
        child.layout(0, 0, width, height);
    }

    private void initFill(float width, float height) {
        if (element.background != null) { // fill the view with background color
            fillPaint = new Paint();
            final Container.Gradient gradient = element.background.gradient;
            if (gradient == null) {
                fillPaint.setColor(element.background.color);
            } else {
                final Shader gradientShader = createGradient(gradient, width, height);
                if (gradientShader != null) {
                    fillPaint.setShader(gradientShader);
                }
            }
        }
    }

    private void initStroke(float width, float height) {
        if (element.border != null && element.border.gradient != null && strokePaint != null) {
            final Shader gradientShader = createGradient(element.border.gradient, width, height);
            if (gradientShader != null) {
                // Set the paint color to be opaque so the view transparency doesn't interfere
                strokePaint.setShader(gradientShader);
                strokePaint.setColor(Color.WHITE);
            }
        }
    }

    /**
     * Stops map to colors and positions in list order. Start and end are fractions of width and
     * height. Returns null when type is null or is neither "linear" nor "radial".
     */
    private Shader createGradient(Container.Gradient gradient, float width, float height) {
        if (gradient.type != null) {
            final int nG = gradient.stops.size();
            int[] colors = new int[nG];
            float[] positions = new float[nG];
            int idx = 0;
            for (Container.Stop stop : gradient.stops) {
                colors[idx] = stop.color;
                positions[idx] = stop.point;
                ++idx;
            }
            // Both start and end points are fractions of width,height,
            // so convert to actual pixels before creating the gradient shader.
            if (gradient.type.equals("linear")) {
                return new LinearGradient(
                    gradient.start.x * width, gradient.start.y * height,
                    gradient.end.x * width, gradient.end.y * height,
                    colors, positions, Shader.TileMode.CLAMP);
            } else if (gradient.type.equals("radial")) {
                // The radial gradient is centered at start, and its radius is the pixel distance
                // from start to end: for 200 x 100 with start (0.5, 0.5) and end (1, 1), xd is
                // 100, yd is 50 and the radius is about 111.8.
                float xd = width * Math.abs(gradient.start.x - gradient.end.x);
                float yd = height * Math.abs(gradient.start.y - gradient.end.y);
                final float radius = (float) Math.sqrt(xd * xd + yd * yd);
                return new RadialGradient(
                    gradient.start.x * width, gradient.start.y * height, radius,
                    colors, positions, Shader.TileMode.CLAMP);
            }
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip sits inside save/restore, so it also clips the children drawn by super.draw.
        // Fill goes under the children and the stroke over them.
        if (element.border != null && element.border.radius > 0) {
            // If there's a border radius, clip the view and fill background within the rounded rect.
            canvas.save();
            final RectF rect = bounds.getBaseRect();
            // The radius is in element units and is scaled to pixels.
            final float radius = element.border.radius * bounds.scale;
            Path path = new Path();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
            if (fillPaint != null) {
                canvas.drawRect(rect, fillPaint);
            }
            super.draw(canvas);
            if (strokePaint != null) {
                final RectF insetRect = bounds.getInsetRect();
                canvas.drawRoundRect(insetRect, radius, radius, strokePaint);
            }
            canvas.restore();
        } else {
            if (fillPaint != null) {
                canvas.drawRect(bounds.getBaseRect(), fillPaint);
            }
            super.draw(canvas);
            if (strokePaint != null) {
				canvas.drawRect(bounds.getInsetRect(), strokePaint);
            }
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        // See comments in overloaded invalidate() below.
        if (maskParent != null) {
            maskParent.invalidate();
        } else {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        // See comments in overloaded invalidate() below.
        if (maskParent != null) {
            maskParent.invalidate();
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate() {
        // Since mask and maskChild are drawn in their own off-screen buffers ("layers"),
        // view-local changes won't affect them-- they're "isolated".
        // So, when they are involved, we need to do a global invalidate.
        if (maskParent != null) {
            maskParent.invalidate();
        } else {
            if (maskChild != null) {
                final ViewParent parent = getParent();
                if (parent != null) {
                    ((View) parent).invalidate();
                }
            }
            super.invalidate();
        }
    }

    /**
     * Takes element units and stores pixels, so getTranslationX returns the scaled value, which
     * setScale divides back.
     */
    @Override
    public void setTranslationX(float x) {
        // Linked views invalidate the shared area before the change.
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        // Scale all translations during zoom/pinch animation.
        super.setTranslationX(bounds.scale * x);
        // Dirty the cached bounds rect.
        bounds.dirty = true;
    }

    @Override
    public void setTranslationY(float y) {
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        // Scale all translations during zoom/pinch animation.
        super.setTranslationY(bounds.scale * y);
        // Dirty the cached bounds rect.
        bounds.dirty = true;
    }

    @Override
    public void setAlpha(float alpha) {
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        super.setAlpha(alpha);
        // Masks are excluded and stay INVISIBLE as set by linkMaskViews. For other views, zero
        // alpha hides the view and any nonzero alpha makes it VISIBLE, overriding visibility set
        // elsewhere.
        if (maskParent == null) {
            if (alpha == 0) {
                setVisibility(View.INVISIBLE);
            } else if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setRotation(float rotation) {
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        super.setRotation(rotation);
        // Dirty the cached bounds rect.
        bounds.dirty = true;
    }

    @Override
    public void setScaleX(float scaleX) {
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        super.setScaleX(scaleX);
        // Dirty the cached bounds rect.
        bounds.dirty = true;
    }

    @Override
    public void setScaleY(float scaleY) {
        if (maskChild != null || maskParent != null) {
            invalidate();
        }
        super.setScaleY(scaleY);
        // Dirty the cached bounds rect.
        bounds.dirty = true;
    }

    public void finishGesture() {
        final int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            if (getChildAt(idx) instanceof ContainerView) {
                ((ContainerView) getChildAt(idx)).finishGesture();
            }
        }
    }

    /**
     * x and y are in this view's local coordinates. The transparency test draws a full capture of
     * this view on every tap, and the pixel under the point is read. Children are tried
     * from index 0 upward, and the first one that consumes the tap wins.
     */
    public boolean dispatchTap(float x, float y, RootView.EventsListener listener) {
        // A clickable element ignores taps on its fully transparent pixels.
        if (element.clickUrl != null && Color.alpha(
            captureBitmap(getWidth(), getHeight()).getPixel((int) x, (int) y)) == 0) {
            return false;
        }
        final float[] result = new float[2];
        final int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) child;
                if (hitTestChild(x, y, containerView, result)) {
                    if (containerView.dispatchTap(result[0], result[1], listener)) {
                        return true;
                    }
                }
            }
        }
        // This view handles the tap only when no child consumed it.
        if (element.clickUrl != null) {
            playClickAnimation(listener);
            return true;
        }
        return false;
    }

    /**
     * In this class a point is tested only through descendants; with no ContainerView children it
     * returns false. distanceX and distanceY are passed down unchanged.
     */
    public boolean dispatchScroll(float x, float y, float distanceX, float distanceY) {
        final float[] result = new float[2];
        int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                ContainerView containerView = (ContainerView) child;
                if (hitTestChild(x, y, containerView, result)) {
                    if (containerView.dispatchScroll(result[0], result[1], distanceX, distanceY)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean dispatchFling(float x, float y, float velocityX, float velocityY) {
        final float[] result = new float[2];
        int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                ContainerView containerView = (ContainerView) child;
                if (hitTestChild(x, y, containerView, result)) {
                    if (containerView.dispatchFling(result[0], result[1], velocityX, velocityY)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean dispatchScale(float x, float y, float scale) {
        final float[] result = new float[2];
        final int n = getChildCount();
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) child;
                if (hitTestChild(x, y, containerView, result)) {
                    if (containerView.dispatchScale(result[0], result[1], scale)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If a highlight in another color is still animating, the request is dropped and no sweep
     * restarts. The same color reuses the existing view.
     */
    public void showHighlight(int color) {
        if (highlightView != null && highlightView.color != color) {
            // Container is already highlighted, but with the wrong color.
            if (highlightAnimator != null && highlightAnimator.isRunning()) {
                // Don't do more work if still animating.
                return;
            }
            removeView(highlightView);
            highlightView = null;
        }
        // If not already highlighted with the color specified, do it.
        if (highlightView == null) {
            highlightView = new HighlightView(this, color);
            addView(highlightView);
        }
        startClickableHighlightView();
    }

    @Keep
    private void startClickableHighlightView() {
        // A running sweep is left alone. The sweep goes from minus the width to 1.5 times the
        // width, then reverses once: for width 200, -200 to 300 and back, 3 seconds in all. The
        // width is read when the sweep starts.
        if (highlightAnimator == null || !highlightAnimator.isRunning()) {
            float width = getWidth();
            float maxValue = width * 1.5F;
            // Set initial mask X (go to this position, then initiate the animation).
            highlightView.setMaskX(-width);
            highlightAnimator = ObjectAnimator.ofFloat(highlightView, "maskX",
                    -width, maxValue); // Sweep from -width to 1.5 * width
            highlightAnimator.setDuration(1500);
            highlightAnimator.setRepeatCount(1);
            highlightAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            highlightAnimator.start();
        }
    }

    public void playClickAnimation(final RootView.EventsListener listener) {
        // The view is created once and kept; later clicks rerun its fade.
        if (clickHighlightView == null) { // We haven't created a clickHighlightView yet, so do that
            clickHighlightView = new HighlightView(this, element.clickColor);
            addView(clickHighlightView);
        }
        // Then initiate a simple fade-in animation.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation completes, pass the click URL to the listener.
                if (listener != null) {
                    listener.onEvent(element.clickUrl);
                }
            }
        });
        clickHighlightView.startAnimation(fadeInAnimation);
    }

    /**
     * Every child is visited, since |= does not short-circuit. Returns true if this view or any
     * descendant has a highlight.
     */
    public boolean restartHighlights() {
        final int n = getChildCount();
        boolean flag = false;
        for (int idx = 0; idx < n; ++idx) {
            final View child = getChildAt(idx);
            if (child instanceof ContainerView) {
                flag |= ((ContainerView) child).restartHighlights();
            }
        }
        if (highlightView != null) {
            startClickableHighlightView();
            flag = true;
        }
        return flag;
    }

    /**
     * Returns null with a warning when either size is zero. Layout is reapplied with the current
     * frame so child layout is current before drawing. The capture includes the fill, border and
     * children.
     */
    public Bitmap captureBitmap(int width, int height) {
        final Bitmap bitmap;
        if (width == 0 || height == 0) {
            Log.w("ContainerView", "createImageAlphaBitmap: bad width=" + width + ", height=" + height);
            bitmap = null;
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Make sure we have the latest layout before we draw.
            layout(getLeft(), getTop(), getRight(), getBottom());
            draw(canvas);
            if (bitmap == null) {
                Log.w("ContainerView", "imageAlphaBitmap is null");
            }
        }
        return bitmap;
    }

    @Override
    public String toString() {
        return "name='" + element.name + "', id='" + element.key + "'";
    }

    /**
     * Cached rects for one view. baseRect starts at the origin and is sized by setRootSize;
     * scaledRect starts as a copy of it; insetRect is derived from scaledRect only when inset
     * runs; screenRect is recomputed lazily while dirty. A scale of 0 means setScale has not run.
     */
    protected final class ScaledBounds {
        private final RectF baseRect = new RectF();
        private final RectF scaledRect = new RectF();
        private final RectF insetRect = new RectF();
        private final RectF screenRect = new RectF();
        private boolean dirty = true;
        protected float scale = 0; // to help determine initialization of translation

        private ScaledBounds() {}

        protected void setScale(float scale) {
            this.scale = scale;
            dirty = true;
        }

        protected void setSize(float width, float height) {
            this.baseRect.set(0, 0, width, height);
            this.scaledRect.set(baseRect);
            dirty = true;
        }

        /**
         * Only scaledRect changes; insetRect keeps its old value until inset is called again.
         */
        protected void setRect(float left, float top, float right, float bottom) {
            this.scaledRect.set(left, top, right, bottom);
            dirty = true;
        }

        protected void inset(float border) {
            this.insetRect.set(scaledRect);
            this.insetRect.inset(border, border);
            dirty = true;
        }

        public float getWidth() {
            return this.baseRect.width();
        }

        public float getHeight() {
            return this.baseRect.height();
        }

        // Recomputes this view's screen rectangle in pixel coordinates when dirty.
        private void updateScreenRect() {
            if (dirty) {
                screenRect.set(baseRect);
                // The matrix covers the view's scale, rotation and translation; left and top then
                // move the rect into parent coordinates. Ceil and floor shrink it inward to whole
                // pixels: 10.3 to 50.7 becomes 11 to 50.
                ContainerView.this.getMatrix().mapRect(screenRect);
                int left = ContainerView.this.getLeft();
                int top = ContainerView.this.getTop();
                // NOTE: need to ceil/floor to ensure view is fully inside screenRect!
                screenRect.set(
                    (float)Math.ceil(left + screenRect.left),
                    (float)Math.ceil(top + screenRect.top),
                    (float)Math.floor(left + screenRect.right),
                    (float)Math.floor(top + screenRect.bottom));
                dirty = false;
            }
        }

        /**
         * Returns the live instance, not a copy, so callers must not modify it.
         */
        public RectF getBaseRect() {
            return baseRect;
        }

        public RectF getInsetRect() {
            return insetRect;
        }
        public RectF getScreenRect() {
            updateScreenRect();
            return screenRect;
        }
    }
}
