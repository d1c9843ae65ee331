/*
 * Shows a cube-map panorama. The constructor decodes the six face images and resizes each to one
 * square size, and prepareChildren hands them to a SkyboxRenderer inside an OpenGL ES 2 surface.
 * Scroll and pinch gestures then rotate and zoom that renderer. Gesture work is queued to the GL
 * thread, and each change requests one frame. The ready flag records that the GL surface exists,
 * so pause and resume reach it only after prepareChildren.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import com.lanvibex.render.SkyboxRenderer;
import com.cyrelor.base.Application;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.element.PanoElement;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class PanoView extends InteractiveView {

    private GLSurfaceView glView;
    private SkyboxRenderer renderer;
    /**
     * Set true only in prepareChildren once glView and its renderer exist. Pause and resume check
     * it before touching glView.
     */
    private boolean ready;
    /**
     * The face bitmaps are held only between construction and prepareChildren, which passes them
     * to the renderer and clears these fields.
     */
    private Bitmap frontFace;
    private Bitmap rightFace;
    private Bitmap backFace;
    private Bitmap leftFace;
    private Bitmap upFace;
    private Bitmap downFace;

    // pano settings
    private final float tiltMin;
    private final float tiltMax;
    private final float tiltInitial;
    private final float panMin;
    private final float panMax;
    private final float panInitial;
    private final float fovMin;
    private final float fovMax;
    private final float fovInitial;

    public PanoView(Context context, PanoElement spec, AssetProvider assets, String bundleId, String layoutId) throws IOException {
        super(context, spec, assets, bundleId, layoutId);

        this.ready = false;

        // A bounds-only decode reads the front face's pixel size without allocating pixels, and
        // its width becomes the face size for all six faces. With no front face nothing is
        // decoded, outWidth stays 0, and the fallback below applies.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if (spec.front != null) {
            BitmapFactory.decodeStream(assets.openFile(bundleId, spec.front), null, opts);
        }
        int faceSize = opts.outWidth;

        // go with 768 x 768 texture maps on lower-end devices, or when no front face gives a size
        if (Application.getLargeMemoryClass() < 256 || faceSize <= 0) {
            faceSize = 768;
        }

        // Each face is decoded at full size, then scaled with filtering to a faceSize by faceSize
        // square. createScaledBitmap can return the same bitmap when the size already matches, so
        // the original is recycled only when a new one was made. A missing or undecodable face
        // stays null and is passed on as null.
        frontFace = spec.front != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.front)) : null;
        if (frontFace != null) {
            Bitmap original = frontFace;
            frontFace = Bitmap.createScaledBitmap(frontFace, faceSize, faceSize, true);
            if (original != frontFace) {
                original.recycle();
            }
        }

        rightFace = spec.right != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.right)) : null;
        if (rightFace != null) {
            Bitmap original = rightFace;
            rightFace = Bitmap.createScaledBitmap(rightFace, faceSize, faceSize, true);
            if (original != rightFace) {
                original.recycle();
            }
        }

        backFace = spec.back != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.back)) : null;
        if (backFace != null) {
            Bitmap original = backFace;
            backFace = Bitmap.createScaledBitmap(backFace, faceSize, faceSize, true);
            if (original != backFace) {
                original.recycle();
            }
        }

        leftFace = spec.left != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.left)) : null;
        if (leftFace != null) {
            Bitmap original = leftFace;
            leftFace = Bitmap.createScaledBitmap(leftFace, faceSize, faceSize, true);
            if (original != leftFace) {
                original.recycle();
            }
        }

        upFace = spec.up != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.up)) : null;
        if (upFace != null) {
            Bitmap original = upFace;
            upFace = Bitmap.createScaledBitmap(upFace, faceSize, faceSize, true);
            if (original != upFace) {
                original.recycle();
            }
        }

        downFace = spec.down != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.down)) : null;
        if (downFace != null) {
            Bitmap original = downFace;
            downFace = Bitmap.createScaledBitmap(downFace, faceSize, faceSize, true);
            if (original != downFace) {
                original.recycle();
            }
        }

        // The tilt, pan and field-of-view limits and start values are copied from the spec
        // unchanged and are only handed to the renderer.
        tiltMin = spec.tiltMin;
        tiltMax = spec.tiltMax;
        tiltInitial = spec.tiltInitial;
        panMin = spec.panMin;
        panMax = spec.panMax;
        panInitial = spec.panInitial;
        fovMin = spec.fovMin;
        fovMax = spec.fovMax;
        fovInitial = spec.fovInitial;
    }

    @Override
    public void prepareChildren() {
        super.prepareChildren();

        Context context = getContext();
        glView = new GLSurfaceView(context);
        glView.setEGLContextClientVersion(2);

        renderer = new SkyboxRenderer(context, frontFace, rightFace, backFace,
                leftFace, upFace, downFace,
                tiltMin, tiltMax, tiltInitial,
                panMin, panMax, panInitial,
                fovMin, fovMax, fovInitial);
        // The renderer now holds the faces, and clearing these fields drops this view's own
        // references to them.
        frontFace = null;
        rightFace = null;
        backFace = null;
        leftFace = null;
        upFace = null;
        downFace = null;
        glView.setRenderer(renderer);
        // ready is set only after the renderer is attached, so pause and resume never reach a GL
        // view without one.
        ready = true;

        // Frames are drawn only on request. dispatchScroll requests one after each rotation.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Index 0 places the GL surface beneath the indicator and any other children.
        addView(glView, 0);
    }

    @Override
    public void pauseChildren() {
        // Pause stops the container first and the GL surface last, while resume starts the GL
        // surface before the container, in the reverse order.
        super.pauseChildren();
        if (ready) {
            glView.onPause();
        }
    }

    @Override
    public void resumeChildren() {
        if (ready) {
            glView.onResume();
        }
        super.resumeChildren();
    }

    @Override
    public boolean dispatchScroll(float x, float y, final float dx, final float dy) {
        // The negated deltas reach renderer.rotate on the GL thread, so renderer state changes
        // only there. Any scroll also fades the indicator.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.rotate(-dx, -dy);
                glView.requestRender();
            }
        });

        hideIndicator();
        return true;
    }

    @Override
    public boolean dispatchScale(float x, float y, final float scale) {
        // Like the rotation, the zoom runs on the GL thread and requests a frame.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.zoom(scale);
                glView.requestRender();
            }
        });
        hideIndicator();
        return true;
    }
}
