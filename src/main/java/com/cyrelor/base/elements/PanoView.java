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

/**
 * Interactive cube-map panorama drawn by a GLES 2 renderer. Drags rotate it and scale gestures
 * zoom it.
 */
@SuppressLint("ViewConstructor")
public class PanoView extends InteractiveView {

    private GLSurfaceView glView;
    private SkyboxRenderer renderer;
    private boolean ready;
    private Bitmap cubeFace0;
    private Bitmap cubeFace1;
    private Bitmap cubeFace2;
    private Bitmap cubeFace3;
    private Bitmap cubeFace4;
    private Bitmap cubeFace5;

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

        // Reads only the front face's dimensions. Its width sets the size of every face, and every
        // face is squashed to a square of that size.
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

        // Each face is decoded, then scaled. The original is recycled only when scaling returned a
        // new bitmap, since a bitmap already at the target size can come back as the same object.
        cubeFace0 = spec.front != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.front)) : null;
        if (cubeFace0 != null) {
            Bitmap original = cubeFace0;
            cubeFace0 = Bitmap.createScaledBitmap(cubeFace0, faceSize, faceSize, true);
            if (original != cubeFace0) {
                original.recycle();
            }
        }

        cubeFace1 = spec.right != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.right)) : null;
        if (cubeFace1 != null) {
            Bitmap original = cubeFace1;
            cubeFace1 = Bitmap.createScaledBitmap(cubeFace1, faceSize, faceSize, true);
            if (original != cubeFace1) {
                original.recycle();
            }
        }

        cubeFace2 = spec.back != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.back)) : null;
        if (cubeFace2 != null) {
            Bitmap original = cubeFace2;
            cubeFace2 = Bitmap.createScaledBitmap(cubeFace2, faceSize, faceSize, true);
            if (original != cubeFace2) {
                original.recycle();
            }
        }

        cubeFace3 = spec.left != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.left)) : null;
        if (cubeFace3 != null) {
            Bitmap original = cubeFace3;
            cubeFace3 = Bitmap.createScaledBitmap(cubeFace3, faceSize, faceSize, true);
            if (original != cubeFace3) {
                original.recycle();
            }
        }

        cubeFace4 = spec.up != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.up)) : null;
        if (cubeFace4 != null) {
            Bitmap original = cubeFace4;
            cubeFace4 = Bitmap.createScaledBitmap(cubeFace4, faceSize, faceSize, true);
            if (original != cubeFace4) {
                original.recycle();
            }
        }

        cubeFace5 = spec.down != null ? BitmapFactory.decodeStream(assets.openFile(bundleId, spec.down)) : null;
        if (cubeFace5 != null) {
            Bitmap original = cubeFace5;
            cubeFace5 = Bitmap.createScaledBitmap(cubeFace5, faceSize, faceSize, true);
            if (original != cubeFace5) {
                original.recycle();
            }
        }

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

    /**
     * The GL view and renderer are created here. The faces pass to the renderer and the fields are
     * cleared so this view no longer holds them. ready marks that glView exists.
     */
    @Override
    public void prepareChildren() {
        super.prepareChildren();

        Context context = getContext();
        glView = new GLSurfaceView(context);
        glView.setEGLContextClientVersion(2);

        renderer = new SkyboxRenderer(context, cubeFace0, cubeFace1, cubeFace2,
                cubeFace3, cubeFace4, cubeFace5,
                tiltMin, tiltMax, tiltInitial,
                panMin, panMax, panInitial,
                fovMin, fovMax, fovInitial);
        cubeFace0 = null;
        cubeFace1 = null;
        cubeFace2 = null;
        cubeFace3 = null;
        cubeFace4 = null;
        cubeFace5 = null;
        glView.setRenderer(renderer);
        ready = true;

        // Frames are drawn only on request. dispatchScroll requests one after each rotation.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        addView(glView, 0);
    }

    @Override
    public void pauseChildren() {
        super.pauseChildren();
        // glView exists only once ready is set.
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
        // The rotation runs on the GL thread through queueEvent. The drag deltas are negated.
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
