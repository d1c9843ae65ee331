/*
 * Holds a skybox cube's geometry in direct buffers ready for OpenGL. The constructor fills a
 * vertex buffer and a byte index buffer and rewinds them. The getters hand these buffers, with the
 * last matrix and texture id passed to draw, to the code that renders.
 */
package com.lanvibex.render.mesh;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A unit cube seen from its centre. draw records the matrix and the cube-map texture that the
 * program then draws it with.
 */
public class SkyboxMesh {

    public static final int POSITION_COMPONENT_COUNT = 3;
    public static final int INDEX_COUNT = 36;

    /**
     * Eight corners of three floats each, 24 floats in all.
     */
    private static final float[] VERTICES = {
            -1,  1,  1,     // (0) top-left near
             1,  1,  1,     // (1) top-right near
            -1, -1,  1,     // (2) bottom-left near
             1, -1,  1,     // (3) bottom-right near
            -1,  1, -1,     // (4) top-left far
             1,  1, -1,     // (5) top-right far
            -1, -1, -1,     // (6) bottom-left far
             1, -1, -1      // (7) bottom-right far
    };

    // Two triangles a face.
    private static final byte[] INDICES = {
            // front
            1, 3, 0,
            0, 3, 2,
            // back
            4, 6, 5,
            5, 6, 7,
            // left
            0, 2, 4,
            4, 2, 6,
            // right
            5, 7, 1,
            1, 7, 3,
            // top
            5, 1, 4,
            4, 1, 0,
            // bottom
            6, 2, 7,
            7, 2, 3
    };

    private final Context context;
    private final FloatBuffer vertexBuffer;
    private final ByteBuffer indexBuffer;
    private final float[] matrix = new float[16];
    private int textureId;

    public SkyboxMesh(Context context) {
        this.context = context;

        // Four bytes per float, in native byte order, as OpenGL reads client memory.
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES);

        // One byte per index is enough because the largest index is 7; the 36 indices make 12
        // triangles.
        indexBuffer = ByteBuffer.allocateDirect(INDICES.length);
        indexBuffer.put(INDICES);

        // put leaves both positions at the end, so without this rewind the first read would find
        // nothing left.
        prepare();
    }

    /**
     * Rewinds both buffers so the next draw reads them from the start.
     */
    public void prepare() {
        vertexBuffer.position(0);
        indexBuffer.position(0);
    }

    public void draw(float[] mvpMatrix, int textureId) {
        // Copied into the mesh's own array, so the caller may reuse its matrix afterwards.
        System.arraycopy(mvpMatrix, 0, matrix, 0, 16);
        this.textureId = textureId;
    }

    public Context getContext() {
        return context;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public ByteBuffer getIndexBuffer() {
        return indexBuffer;
    }

    /**
     * Returns the internal array itself; changes to it change the stored matrix.
     */
    public float[] getMatrix() {
        return matrix;
    }

    public int getTextureId() {
        return textureId;
    }
}
