/*
 * Builds a cube panorama element: six face image paths from the "src" object, plus the tilt, pan
 * and field-of-view limits and starting values used to view it. Each face path is null when its
 * key is missing or null.
 */
package com.cyrelor.base.element;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public class PanoElement extends Container {
    public final String front;
    public final String right;
    public final String back;
    public final String left;
    public final String up;
    public final String down;

    public final float tiltMin;
    public final float tiltMax;
    public final float tiltInitial;
    public final float panMin;
    public final float panMax;
    public final float panInitial;
    public final float fovMin;
    public final float fovMax;
    public final float fovInitial;

    public PanoElement(
            final String key, final JsonNode node, final LinkedList<SoundElement> sounds
    ) {
        super(key, "pano", node, sounds);
        final JsonNode src = node.path("src");
        front = src.hasNonNull("front") ? src.path("front").asText() : null;
        right = src.hasNonNull("right") ? src.path("right").asText() : null;
        back = src.hasNonNull("back") ? src.path("back").asText() : null;
        left = src.hasNonNull("left") ? src.path("left").asText() : null;
        up = src.hasNonNull("up") ? src.path("up").asText() : null;
        down = src.hasNonNull("down") ? src.path("down").asText() : null;
        final JsonNode tilt = node.path("tilt");
        // Tilt is clamped to [-90, 90].
        float min = (float) (tilt.path("minimum").asDouble(-90));
        // Only the outer bounds are limited: a minimum of -120 becomes -90, while -30 stays -30.
        // The maximum is capped at 90 the same way.
        this.tiltMin = min > -90.0f ? min : -90.0f;
        float max = (float) tilt.path("maximum").asDouble(90);
        this.tiltMax = max < 90 ? max : 90;
        // Initial values are stored as read, without being clamped to their minimum and maximum.
        this.tiltInitial = (float) tilt.path("initial").asDouble(0);
        final JsonNode pan = node.path("pan");
        // Defaults when absent: pan runs from -180 to 180 and starts at 0; field of view runs from
        // 0.1 to 179.9 and starts at 120. Neither range is clamped.
        this.panMin = (float) pan.path("minimum").asDouble(-180);
        this.panMax = (float) pan.path("maximum").asDouble(180);
        this.panInitial = (float) pan.path("initial").asDouble(0);
        final JsonNode fieldOfView = node.path("fieldOfView");
        this.fovMin = (float) fieldOfView.path("minimum").asDouble(0.1);
        this.fovMax = (float) fieldOfView.path("maximum").asDouble(179.9);
        this.fovInitial = (float) fieldOfView.path("initial").asDouble(120);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Pano<%s, %s>", key, name);
    }
}
