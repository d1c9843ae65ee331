/*
 * Abstract base for a page. The constructor reads page-level metadata, and the protected
 * parseLayout method turns a layout JSON object into a Layout. parseLayout builds the element tree
 * through Element.createElement and gathers every sound in it into one list. It also sets the
 * hasPano, hasParallax and hasSequences flags as it goes. These flags are public, mutable state
 * that parsing shares with whatever reads the page afterwards.
 */
package com.cyrelor.base.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.command.ViewController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class Page {
    /**
     * Position and size are read as ints; any missing key is 0.
     */
    public static final class Viewport {
        final int x;
        final int y;
        public final int width;
        public final int height;

        Viewport(JsonNode node) {
            x = node.path("x").asInt();
            y = node.path("y").asInt();
            width = node.path("width").asInt();
            height = node.path("height").asInt();
        }
    }

    /**
     * Bundles the result of one parseLayout call, storing the given lists and objects as passed.
     */
    public static final class Layout {
        public final Page page;
        public final LinkedList<Container> elements;
        public final LinkedList<SoundElement> sounds;
        public final ViewController controller;
        public final Viewport viewport;

        public Layout(
                Page page,
                LinkedList<Container> elements,
                LinkedList<SoundElement> sounds,
                ViewController controller,
                Viewport viewport
        ) {
            this.page = page;
            this.elements = elements;
            this.sounds = sounds;
            this.controller = controller;
            this.viewport = viewport;
        }
    }

    public final String path;
    public final String key;
    public final String name;
    public final String next;
    public boolean hasSequences;
    public boolean hasPano;
    public boolean hasParallax;
    public final HashMap<String, String> previewImages;

    protected Page(final String path, final String key, JsonNode node) {
        this.path = path;
        this.key = key;
        this.name = node.path("name").asText();
        // isNull() is true only for an explicit JSON null, so "next": null gives null while a
        // missing "next" gives an empty string.
        this.next = node.path("next").isNull() ? null : node.path("next").asText();
        this.hasSequences = false;
        this.hasParallax = this.hasPano = false;

        this.previewImages = new HashMap<>();
        // Maps each key of the "previewImages" object to the "src" string of its value, or to an
        // empty string when that value has no src.
        final Iterator<Map.Entry<String, JsonNode>> items = node.path("previewImages").fields();
        while (items.hasNext()) {
            final Map.Entry<String, JsonNode> item = items.next();
            final JsonNode object = item.getValue();
            previewImages.put(item.getKey(), object.path("src").asText());
        }
    }

    /**
     * Walks the element and all its descendants depth first. Flags are only ever set to true, so
     * once a pano or parallax has been seen they stay true across later parseLayout calls on this
     * page.
     */
    private void updateFlags(Container element) {
        final String type = element.type;
        if ("pano".equals(type)) {
            hasPano = true;
        } else if ("parallax".equals(type)) {
            hasParallax = true;
        }
        for (Container child : element.children) {
            if (child != null) {
                updateFlags(child);
            }
        }
    }

    protected Layout parseLayout(JsonNode node) {
        LinkedList<Container> exports = new LinkedList<>();
        LinkedList<SoundElement> sounds = new LinkedList<>();
        final Iterator<Map.Entry<String, JsonNode>> items = node.path("elements").fields();
        while (items.hasNext()) {
            final Map.Entry<String, JsonNode> item = items.next();
            Container element = Element.createElement(item.getKey(), item.getValue(), sounds);
            if (element != null) {
                updateFlags(element);
                exports.add(element);
            }
        }
        // Only the top-level elements are sorted here; each Container has already sorted its own
        // children.
        Container.sortByZIndex(exports);

        // ViewController receives the whole layout node. EMPTY is used when "firstSequence" is
        // absent or null.
        final ViewController controller = node.hasNonNull("firstSequence") ?
                new ViewController(node) : ViewController.EMPTY;
        // Like the other flags, hasSequences is never reset to false.
        if (node.hasNonNull("sequences")) {
            hasSequences = true;
        }

        // A missing "view" gives a viewport of all zeros.
        Viewport viewport = new Viewport(node.path("view"));
        return new Page.Layout(this, exports, sounds, controller, viewport);
    }

    public abstract Layout buildLayout(
            final String layoutKeyToLoad,
            final AssetProvider assets
    );
}
