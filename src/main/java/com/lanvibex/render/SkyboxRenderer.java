/*
 * Renders a cube-map skybox on a GLSurfaceView and turns the view by yaw, pitch and zoom. rotate
 * and zoom change these values within their limits. onSurfaceCreated builds the mesh, program and
 * cube texture from the six bitmaps, and onSurfaceChanged sets the viewport. Each onDrawFrame
 * rebuilds the projection and view matrices from the current values before drawing.
 */
package com.lanvibex.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.lanvibex.render.mesh.SkyboxMesh;
import com.lanvibex.render.program.SkyboxProgram;
import com.lanvibex.render.texture.MatrixHelper;
import com.lanvibex.render.texture.TextureHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SkyboxRenderer implements GLSurfaceView.Renderer {

    private final Context context;
    private Bitmap textures[];
    private SkyboxMesh mesh;
    private SkyboxProgram program;

    private float viewportWidth, viewportHeight;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private final float minPitch, maxPitch;
    private float pitch;
    private float panScale;
    private final float minYaw, maxYaw;
    private float yaw;
    private int textureId;
    private final float minZoom, maxZoom;
    private float zoom;

    public SkyboxRenderer(final Context context, Bitmap front, Bitmap right, Bitmap back,
            Bitmap left, Bitmap up, Bitmap down, float minPitch,
            float maxPitch, float initialPitch, float minYaw, float maxYaw,
            float initialYaw, float minZoom, float maxZoom, float initialZoom) {

        this.context = context;
        // The order left, right, down, up, front, back matches the indices
        // TextureHelper.loadCubeMap uploads to -X, +X, -Y, +Y, +Z and -Z.
        textures = new Bitmap[] { left, right, down, up, front, back };

        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
        pitch = initialPitch;

        this.minYaw = minYaw;
        this.maxYaw = maxYaw;
        yaw = initialYaw;

        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        zoom = initialZoom;

        // panScale must be set before the first rotate call divides by it.
        updateScale();
    }

    /**
     * Drag deltas are divided by panScale. Pitch is always clamped, but yaw only when its range is
     * narrower than -180 to 180: limits -90 and 90 clamp it, while -180 and 180 let yaw grow
     * freely.
     */
    public void rotate(float deltaX, float deltaY) {
        yaw += deltaX / panScale;
        pitch += deltaY / panScale;
        if (pitch < minPitch) {
            pitch = minPitch;
        } else if (pitch > maxPitch) {
            pitch = maxPitch;
        }
        if (maxYaw < 180 || minYaw > -180) {
            if (yaw < minYaw) {
                yaw = minYaw;
            } else if (yaw > maxYaw) {
                yaw = maxYaw;
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        mesh = new SkyboxMesh(context);
        program = new SkyboxProgram();
        // The bitmaps stay in a field so that a recreated surface can upload them again.
        textureId = TextureHelper.loadCubeMap(textures);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
        MatrixHelper.setPerspective(projectionMatrix, zoom, viewportWidth / viewportHeight, 1f, 10f);
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Rebuilt every frame because zoom may change between frames; width over height gives the
        // aspect ratio.
        MatrixHelper.setPerspective(projectionMatrix, zoom, viewportWidth / viewportHeight, 1f, 10f);

        Matrix.setIdentityM(viewMatrix, 0);
        // rotateM post-multiplies, so vertices are turned by yaw first and then by pitch; the
        // angles are negated so the scene turns opposite to the camera.
        Matrix.rotateM(viewMatrix, 0, -pitch, 1, 0, 0);
        Matrix.rotateM(viewMatrix, 0, -yaw, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        mesh.prepare();
        mesh.draw(mvpMatrix, textureId);
        program.draw(mesh);
        program.unbind();
    }

    public void zoom(float scale) {
        // Dividing means a scale above 1 shrinks zoom: 60 with scale 1.5 becomes 40, and clamping
        // then keeps it between minZoom and maxZoom.
        zoom /= scale;
        if (zoom > maxZoom) {
            zoom = maxZoom;
        } else if (zoom < minZoom) {
            zoom = minZoom;
        }
        updateScale();
    }

    // Panning gets finer as the field of view narrows.
    private void updateScale() {
        // Example: zoom 60 gives 16 - 5 = 11 and zoom 24 gives 14, so a narrower view divides drag
        // deltas by more.
        panScale = -0.083333336f * zoom + 16f;
    }
}
