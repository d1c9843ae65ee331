/*
 * Holds the fields common to every parsed element and turns one JSON entry into the matching
 * subclass based on its "type" string. Both Page.parseLayout and the Container constructor call
 * createElement, so this dispatch decides what every node in the tree becomes.
 */
package com.cyrelor.base.element;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public abstract class Element {
    public final String key;
    public final String type;
    public final String name;
    public final String altText;

    protected Element(final String key, final String type, JsonNode node) {
        this.key = key;
        this.type = type;
        // name is an empty string when absent, while altText is null when absent or JSON null.
        this.name = node.path("name").asText();
        this.altText = node.hasNonNull("altText") ? node.path("altText").asText() : null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Element<%s, %s, %s>", key, type, name);
    }

    // Sound elements are collected into the given list and yield null.
    public static Container createElement(
            final String key, final JsonNode node, final LinkedList<SoundElement> sounds
    ) {
        final String type = node.path("type").asText();
        final Container result;
        switch (type) {
            case "image":
                result = new ImageElement(key, node, sounds);
                break;
            // The JSON type "pano-cube" becomes a PanoElement whose type field is "pano", the
            // value Page.updateFlags looks for.
            case "pano-cube":
                result = new PanoElement(key, node, sounds);
                break;
            case "parallax":
                result = new ParallaxElement(key, node, sounds);
                break;
            case "sound":
                sounds.add(new SoundElement(key, node));
                result = null;
                break;
            case "container":
                result = new Container(key, "container", node, sounds);
                break;
            // A missing type reads as an empty string and lands here. Unknown types still build a
            // plain Container, so their children are kept.
            default:
                Log.i("Element", "ignoring unrecognized element type=" + type);
                result = new Container(key, "container", node, sounds);
        }
        return result;
    }
}
