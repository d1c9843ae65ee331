/*
 * Fills a 16-float array, column by column, with an OpenGL-style perspective projection built from
 * a vertical angle, an aspect ratio and two clip distances.
 */
package com.lanvibex.render.texture;

public class MatrixHelper {

    /**
     * Writes a column-major perspective projection into m: fieldOfView is the vertical angle in
     * degrees, aspect is width over height, near and far are the clip distances.
     */
    public static void setPerspective(float[] m, float fieldOfView, float aspect, float near, float far) {
        final float angle = (float) (fieldOfView * Math.PI / 180.0);
        // Example: a 90-degree angle gives focal 1/tan(45°) = 1, so with aspect 2 m[0] is 0.5.
        // Near 1 and far 3 make m[10] -(4/2) = -2 and m[14] -(6/2) = -3.
        final float focal = (float) (1.0 / Math.tan(angle / 2.0));

        m[0] = focal / aspect;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;

        m[4] = 0f;
        m[5] = focal;
        m[6] = 0f;
        m[7] = 0f;

        m[8] = 0f;
        m[9] = 0f;
        m[10] = -((far + near) / (far - near));
        // This -1 copies the negated eye-space z into w, which is what produces the perspective
        // divide.
        m[11] = -1f;

        m[12] = 0f;
        m[13] = 0f;
        m[14] = -((2f * far * near) / (far - near));
        m[15] = 0f;
    }
}
