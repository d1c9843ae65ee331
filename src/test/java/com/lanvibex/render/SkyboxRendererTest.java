/*
 * Builds a SkyboxRenderer without its drawing objects and checks, through its private yaw, pitch
 * and zoom fields, how rotate turns drag units into degrees and how zoom and the limits hold those
 * values.
 */
package com.lanvibex.render;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * The panorama's drag and pinch rules, as PanoView hands drags and scales to its renderer (the
 * drawing itself runs through GLES20, which the JVM has not).
 */
public class SkyboxRendererTest {

    /**
     * The nulls cover every object the drawing would use; only rotate and zoom run here, and they
     * need none of them.
     */
    private static SkyboxRenderer renderer(float minYaw, float maxYaw) {
        return new SkyboxRenderer(null, null, null, null, null, null, null,
                -30, 30, 0, minYaw, maxYaw, 0, 30, 90, 60);
    }

    /**
     * Reads a private float by its field name, so renaming yaw, pitch or zoom breaks these tests
     * at getDeclaredField.
     */
    private static float value(SkyboxRenderer renderer, String name) throws Exception {
        final Field field = SkyboxRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(renderer);
    }

    @Test
    public void dragsTurnByThePanScaleWithinTheirLimits() throws Exception {
        final SkyboxRenderer full = renderer(-180, 180);
        full.rotate(110, 0);
        // 110 drag units give 10 degrees, a pan scale of 11 at the starting zoom.
        assertEquals(10, value(full, "yaw"), 1e-4);
        full.rotate(0, 1100);
        // 1100 / 11 would be 100 degrees; pitch stops at 30.
        assertEquals(30, value(full, "pitch"), 1e-4);
        full.rotate(0, -2200);
        // 30 - 2200 / 11 = -170, held at -30.
        assertEquals(-30, value(full, "pitch"), 1e-4);
        // A full circle keeps turning.
        full.rotate(3300, 0);
        // 10 + 3300 / 11 = 310: a -180..180 range neither clamps nor wraps yaw.
        assertEquals(310, value(full, "yaw"), 1e-4);

        final SkyboxRenderer half = renderer(-90, 90);
        half.rotate(-2200, 0);
        // -2200 / 11 = -200, held at the -90 limit.
        assertEquals(-90, value(half, "yaw"), 1e-4);
    }

    @Test
    public void pinchesZoomWithinTheirLimitsAndFineTheDrag() throws Exception {
        final SkyboxRenderer renderer = renderer(-180, 180);
        renderer.zoom(2);
        assertEquals(30, value(renderer, "zoom"), 1e-4);
        // At 30 the pan scale is 13.5.
        renderer.rotate(135, 0);
        assertEquals(10, value(renderer, "yaw"), 1e-4);
        renderer.zoom(2);
        assertEquals(30, value(renderer, "zoom"), 1e-4);
        renderer.zoom(0.1f);
        // A second zoom(2) stays at 30 and zoom(0.1) stops at 90, so zoom is kept between 30 and
        // 90.
        assertEquals(90, value(renderer, "zoom"), 1e-4);
    }
}
