/*
 * Extends Container with image fields: how the picture is scaled, offset and aligned, source paths
 * at one and two times resolution, alpha masks, and an optional sprite animation made of frames.
 * The Container constructor runs first, so children and any nested sounds are parsed before these
 * fields are read.
 */
package com.cyrelor.base.element;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public class ImageElement extends Container {
    /**
     * mode is an empty string when absent, and value defaults to 1.0 rather than 0.
     */
    public final class ImageScale {
        public final String mode;
        public final float value;

        ImageScale(JsonNode node) {
            mode = node.path("mode").asText();
            value = (float) node.path("value").asDouble(1.0);
        }

        public String toString() {
            return String.format(Locale.US, "ImageScale<%s, %.2f>", mode, value);
        }
    }

    public final class Frame {
        public final String src;
        public final long duration;

        public Frame(JsonNode node) {
            src = node.hasNonNull("src") ? node.path("src").asText() : null;
            // duration defaults to 33 when absent. It is read with asInt, so a fractional value
            // such as 40.7 becomes 40.
            duration = node.path("duration").asInt(33);
        }
    }

    public final class Sprite {
        public final LinkedList<Frame> frames;
        public final int loops;

        public Sprite(JsonNode node) {
            this.frames = new LinkedList<>();
            // frames stays empty when "frames" is missing or null, and loops defaults to 0.
            if (node.hasNonNull("frames")) {
                for (final JsonNode object: node.path("frames")) {
                    frames.add(new Frame(object));
                }
            }
            this.loops = node.path("loops").asInt(0);
        }
    }

    public final ImageScale imageScale;
    public final XY imageOffset;
    public final String imageAlignment;
    final String colorMode;

    public final String src;
    public final String src2x;
    public final String alphaMask;
    public final String alphaMask2x;
    public final Sprite sprite;

    public ImageElement(
            final String key, final JsonNode node, final LinkedList<SoundElement> sounds
    ) {
        super(key, "image", node, sounds);
        imageScale = new ImageScale(node.path("imageScale"));
        imageOffset = new XY(node.path("imageOffset"));
        // imageAlignment is an empty string when absent.
        imageAlignment = node.path("imageAlignment").asText();
        // src becomes "" when absent, whereas src2x, the alpha masks and colorMode become null.
        src = node.path("src").asText();
        src2x = node.hasNonNull("src2x") ? node.path("src2x").asText() : null;
        alphaMask = node.hasNonNull("alphaMask") ? node.path("alphaMask").asText() : null;
        alphaMask2x = node.hasNonNull("alphaMask2x") ? node.path("alphaMask2x").asText() : null;
        colorMode = node.hasNonNull("colorMode") ? node.path("colorMode").asText() : null;
        sprite = node.hasNonNull("sprite") ? new Sprite(node.path("sprite")) : null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Image<%s, %s, %s>", key, name, src);
    }
}
