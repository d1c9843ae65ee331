/*
 * Draws a cube-mapped skybox with one GL program that is built lazily. The first draw reads both
 * shader sources from the mesh context's raw resources, compiles and links them, and caches the
 * program handle and its uniform and attribute locations in fields. Every draw then binds the
 * mesh's matrix, its cube texture on unit 0 and its vertex positions, and issues one indexed
 * triangle draw. Calls must come from the thread that holds the GL context. unbind undoes the
 * attribute and program bindings that draw leaves enabled.
 */
package com.lanvibex.render.program;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.lanvibex.render.SkyboxIds;
import com.lanvibex.render.mesh.SkyboxMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The skybox shader program. It is compiled on its first draw, on the GL thread, from the two raw
 * shader sources, read through the mesh's context.
 */
public class SkyboxProgram {

    private static final String TAG = "SkyboxProgram";

    private static final String U_MATRIX = "u_Matrix";
    private static final String U_TEXTURE_UNIT = "u_TextureUnit";
    private static final String A_POSITION = "a_Position";

    /**
     * Zero means no linked program yet. Because link returns 0 on failure, a failed build leaves
     * this at 0, and the next draw tries again.
     */
    private int program;
    private int uMatrixLocation;
    private int uTextureUnitLocation;
    private int aPositionLocation;

    public SkyboxProgram() {
        program = 0;
    }

    public void draw(SkyboxMesh mesh) {
        if (program == 0) {
            Resources resources = mesh.getContext().getResources();
            program = link(
                    compile(GLES20.GL_VERTEX_SHADER, readSource(resources, SkyboxIds.ShaderIds.skybox_vertex_shader)),
                    compile(GLES20.GL_FRAGMENT_SHADER, readSource(resources, SkyboxIds.ShaderIds.skybox_fragment_shader)));
            // Locations are read once per built program and reused by later draws and by unbind.
            // GL reports -1 for a name the linked program does not use.
            uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
            uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
            aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        }

        GLES20.glUseProgram(program);

        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mesh.getMatrix(), 0);
        // Texture unit 0 is activated here and the sampler uniform is then pointed at the same
        // unit, so the two values must change together.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, mesh.getTextureId());
        GLES20.glUniform1i(uTextureUnitLocation, 0);

        // Stride 0 tells GL the positions are tightly packed, with POSITION_COMPONENT_COUNT floats
        // per vertex.
        GLES20.glVertexAttribPointer(aPositionLocation, SkyboxMesh.POSITION_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false, 0, mesh.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        // Indices are read as unsigned bytes, so the index buffer holds one byte per index and can
        // address at most 256 vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, SkyboxMesh.INDEX_COUNT, GLES20.GL_UNSIGNED_BYTE,
                mesh.getIndexBuffer());
    }

    public void unbind() {
        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glUseProgram(0);
    }

    private static String readSource(Resources resources, int resourceId) {
        // Each line is rejoined with a newline because readLine strips it. Without the newline the
        // source would collapse onto one line, and a GLSL line comment would swallow everything
        // after it.
        StringBuilder body = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId)));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read failure the text gathered so far, possibly empty, is still returned and
            // handed to compile.
            Log.e(TAG, "could not read shader " + resourceId, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        return body.toString();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader's info log is written out before the shader is deleted, since the log
        // cannot be read afterwards. The method then returns 0.
        if (status[0] == 0) {
            Log.w(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    private static int link(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The link log is likewise read before the program is deleted, and the 0 returned tells
        // draw that no program exists yet.
        if (status[0] == 0) {
            Log.w(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }
}
