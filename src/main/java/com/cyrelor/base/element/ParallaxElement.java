/*
 * Adds a movement range on x and y and a list of per-layer depths to a container; both range
 * values default to 0.
 */
package com.cyrelor.base.element;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public class ParallaxElement extends Container {
    public final float rangeX;
    public final float rangeY;
    public final float[] depths;

    public ParallaxElement(
            final String key, final JsonNode node, final LinkedList<SoundElement> sounds
    ) {
        super(key, "parallax", node, sounds);
        JsonNode range = node.path("range");
        rangeX = (float) range.path("x").asDouble(0);
        rangeY = (float) range.path("y").asDouble(0);
        JsonNode depths = node.path("depths");
        // A missing "depths" has size 0 and gives an empty array; for [0.2, 1] the array is {0.2f,
        // 1.0f}.
        this.depths = new float[depths.size()];
        for (int j = 0; j < this.depths.length; ++j) {
            this.depths[j] = (float) depths.get(j).asDouble(0);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Parallax<%s, %s>", key, name);
    }
}
