/*
 * Turns one JSON element object into an immutable styled node and, through recursion, its whole
 * child tree. Each nested value class reads its own sub-object through path(), so a missing key
 * yields a missing node and the asDouble/asInt defaults apply instead of a null. The constructor
 * builds children through Element.createElement and passes the same sounds list down every level,
 * so sound entries anywhere in the tree end up in one flat list rather than among children.
 * Children are sorted by zIndex before the constructor returns.
 */
package com.cyrelor.base.element;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class Container extends Element {
    /**
     * Edge distances read from an object with top/right/bottom/left keys; each missing side is 0.
     */
    public static final class Insets {
        public final float top;
        public final float right;
        public final float bottom;
        public final float left;

        public Insets(JsonNode node) {
            top = (float) node.path("top").asDouble(0.0);
            right = (float) node.path("right").asDouble(0.0);
            bottom = (float) node.path("bottom").asDouble(0.0);
            left = (float) node.path("left").asDouble(0.0);
        }

        public String toString() {
            return String.format(
                    Locale.US, "Rect<%.2f, %.2f, %.2f, %.2f>",
                    top, right, bottom, left
            );
        }
    }

    public static final class XY {
        public final float x;
        public final float y;

        XY(JsonNode node) {
            x = (float) node.path("x").asDouble(0.0);
            y = (float) node.path("y").asDouble(0.0);
        }

        public String toString() {
            return String.format(Locale.US, "XY<%.2f, %.2f>", x, y);
        }
    }

    public static final class Rotation {
        public final float zRotation;

        Rotation(JsonNode node) {
            zRotation = (float) node.path("z").asDouble(0.0);
        }

        public String toString() {
            return String.format(Locale.US, "Rotation<%f>", zRotation);
        }
    }

    /**
     * A solid color plus an optional gradient. A color string that is absent or not ten characters
     * long leaves color at 0, which readColor and readBorder treat as no color.
     */
    public static class Fill {
        /**
         * Opaque ARGB color that the Container constructor uses for clickColor when clickUrl is
         * set but clickColor is not.
         */
        public static final int defaultColor = Color.argb(255, 226, 15, 28);
        public final int color;
        public final Gradient gradient;

        // Converts a 10-character "0xRRGGBBAA" string into an ARGB int; anything else yields 0.
        public static int parseColor(String colorString) {
            int result = 0;
            if (colorString.length() == 10) {
                // The first two characters are skipped without being checked and the remaining
                // eight are parsed as hex; non-hex characters make Long.parseLong throw
                // NumberFormatException.
                final long embedded = Long.parseLong(colorString.substring(2), 16);
                // Moves the trailing alpha byte to the top. For "0x11223344", embedded is
                // 0x11223344, the low byte 0x44 shifts to 0x44000000, and the upper three bytes
                // shift down to 0x112233, giving ARGB 0x44112233.
                final long rotated = ((embedded & 0xFF) << 24) | ((embedded & 0xFFFFFF00) >> 8);
                result = (int) rotated;
            }
            return result;
        }

        Fill(JsonNode node) {
            // asText() on a missing key gives an empty string, which parseColor maps to 0.
            color = parseColor(node.path("color").asText());
            gradient =
                    node.hasNonNull("gradient") ? new Gradient(node.path("gradient")) : null;
        }

        public String toString() {
            return String.format(Locale.US, "Color<%s, %s>", color, gradient == null ? "none" :
                    "gradient");
        }
    }

    /**
     * Reads color and gradient from the same object as Fill, then thickness and radius, each
     * defaulting to 0.
     */
    public static final class Border extends Fill {
        public final float thickness;
        public final float radius;

        Border(JsonNode node) {
            super(node);
            thickness = (float) node.path("thickness").asDouble(0.0);
            radius = (float) node.path("radius").asDouble(0.0);
        }

        public String toString() {
            return String.format(Locale.US, "Border<%s, %.2f, %.2f>", color, thickness, radius);
        }
    }

    static final class DropShadow {
        final int color;
        final float offset;
        final float radius;
        final float strength;
        final float angle;

        DropShadow(JsonNode node) {
            angle = (float) node.path("angle").asDouble(0.0);
            color = Fill.parseColor(node.path("color").asText());
            offset = (float) node.path("offset").asDouble(0.0);
            radius = (float) node.path("radius").asDouble(0.0);
            strength = (float) node.path("strength").asDouble(0.0);
        }

        public String toString() {
            return String.format(
                    Locale.US, "DropShadow<%.2f, %d, %.2f, %.2f, %.2f>",
                    angle, color, offset, radius, strength
            );
        }
    }

    public static final class Gradient {
        public final String type;
        public final XY start;
        public final XY end;
        public final LinkedList<Stop> stops;

        Gradient(JsonNode node) {
            type = node.hasNonNull("type") ? node.path("type").asText() : null;
            start = new XY(node.path("start"));
            end = new XY(node.path("end"));
            // type stays null when absent, start and end default to (0, 0), and stops keep their
            // JSON order; a missing "stops" gives an empty list.
            stops = new LinkedList<Stop>();
            Iterator<JsonNode> iter = node.path("stops").iterator();
            while (iter.hasNext()) {
                stops.add(new Stop(iter.next()));
            }
        }

        public String toString() {
            return String.format(
                    Locale.US, "Gradient<%s, (%.2f, %.2f), (%.2f, %.2f), %d>",
                    type, start.x, start.y, end.x, end.y, stops.size()
            );
        }
    }

    public static final class Stop {
        public final float point;
        public final int color;

        /**
         * point defaults to 0, and color uses the same RRGGBBAA parsing as Fill.
         */
        Stop(JsonNode node) {
            point = (float) node.path("point").asDouble(0.0);
            color = Fill.parseColor(node.path("color").asText());
        }

        public String toString() {
            return String.format(Locale.US, "Stop<%.2f, %d>", point, color);
        }
    }

    public static final class Mask {
        public final String id;

        Mask(JsonNode node) {
            id = node.path("id").asText();
        }

        public String toString() {
            return String.format(Locale.US, "Mask<%s>", id);
        }
    }

    public final Insets margin;
    public final XY offset;
    public final XY scale;
    public final Rotation rotation;
    /**
     * Sort key for sortByZIndex: lower values come first, and the default is 0.
     */
    final int zIndex;
    public final float opacity;
    final boolean hidden;
    public final Fill background;
    public final Border border;
    final DropShadow dropShadow;
    public final Mask mask;
    public final String clickUrl;
    public final int clickColor;
    final boolean rotated;

    public final LinkedList<Container> children;

    Container(final String key, final String type, JsonNode node,
              final LinkedList<SoundElement> sounds) {
        super(key, type, node);
        margin = new Insets(node.path("margin"));
        offset = new XY(node.path("offset"));
        scale = new XY(node.path("scale"));
        rotation = new Rotation(node.path("rotation"));
        zIndex = node.path("zIndex").asInt(0);
        // opacity defaults to 1.0, while every other number read here defaults to 0, including
        // both scale components.
        opacity = (float) node.path("opacity").asDouble(1.0);
        hidden = node.path("hidden").asBoolean(false);
        // Both stay null unless the object carries a nonzero color or a gradient; the border is
        // also kept if it has a nonzero radius.
        background = readColor(node, "background");
        border = readBorder(node, "border");
        dropShadow = node.hasNonNull("dropShadow") ? new DropShadow(node.path("dropShadow")) : null;
        mask = node.hasNonNull("mask") ? new Mask(node.path("mask")) : null;
        // clickColor only matters together with clickUrl. Without a URL it is 0; with a URL but no
        // clickColor it falls back to Fill.defaultColor.
        if (node.hasNonNull("clickUrl")) {
            clickUrl = node.path("clickUrl").asText();
            clickColor = node.hasNonNull("clickColor") ?
                    Fill.parseColor(node.path("clickColor").asText()): Fill.defaultColor;
        } else {
            clickUrl = null;
            clickColor = 0;
        }
        rotated = node.path("isRotated").asBoolean(false);
        children = new LinkedList<Container>();
        final Iterator<Map.Entry<String, JsonNode>> fields = node.path("children").fields();
        while (fields.hasNext()) {
            final Map.Entry<String, JsonNode> entry = fields.next();
            // Returns null for sound entries, which go into sounds instead. Every other type,
            // unknown ones included, yields a Container.
            final Container elt = Element.createElement(entry.getKey(), entry.getValue(), sounds);
            if (elt != null) {
                children.add(elt);
            }
        }
        // Sorting after all children are added means their JSON order survives only among equal
        // zIndex values.
        sortByZIndex(children);
    }

    public String toString() {
        return String.format(Locale.US, "Container<%s, %s, %s, %d>",
                key, type, name, children.size());
    }

    private static Border readBorder(JsonNode node, String field) {
        Border result = null;
        if (node.hasNonNull("border")) {
            final Border border = new Border(node.path("border"));
            // A border with only a thickness set (zero color, zero radius and no gradient) is
            // dropped, and the method returns null.
            if (border.color != 0 || border.radius != 0 || border.gradient != null) {
                result = border;
            }
        }
        return result;
    }

    private static Fill readColor(JsonNode node, String field) {
        Fill result = null;
        if (node.hasNonNull(field)) {
            final Fill bg = new Fill(node.path(field));
            // A fill whose color is missing or parses to 0, and that has no gradient, gives null,
            // so callers can test background against null.
            if (bg.color != 0 || bg.gradient != null) {
                result = bg;
            }
        }
        return result;
    }

    /**
     * Sorts in place in ascending zIndex, so the lowest comes first. Elements with equal zIndex
     * keep their existing order because Collections.sort is stable.
     */
    public static void sortByZIndex(final LinkedList<Container> list) {
        Collections.sort(list, new Comparator<Container>() {
            @Override public int compare(final Container e0, final Container e1) {
                return zOrder(e0, e1);
            }
            public int zOrder(final Container e0, final Container e1) {
                // Example: zIndex 2 against -1 gives 3, so the element with 2 sorts after the one
                // with -1.
                return e0.zIndex - e1.zIndex;
            }
        });
    }
}
