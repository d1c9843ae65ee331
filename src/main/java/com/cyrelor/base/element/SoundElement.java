/*
 * Holds a sound's source path, volume (default 1.0), panning (default 0) and loop count (default
 * 0). createElement collects these into a separate list instead of putting them in the element
 * tree.
 */
package com.cyrelor.base.element;

import com.fasterxml.jackson.databind.JsonNode;

public class SoundElement extends Element {
    public final float volume;
    public final float panning;
    public final int loops;
    public final String src;

    public SoundElement(final String key, JsonNode node) {
        super(key, "sound", node);
        src = node.path("src").asText();
        volume = (float) node.path("volume").asDouble(1.0);
        panning = (float) node.path("panning").asDouble(0.0);
        loops = node.path("loops").asInt(0);
    }
}
