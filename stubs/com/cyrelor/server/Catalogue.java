// Stands in for the app's REST API and content host: the store catalogue, read from data/catalogue.json and shaped as the app's models parse it.
package com.cyrelor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalogue's items by id. Items name each other by id in the data; an answer is built from
 * them in the form of the app's models (Item, Work, Series, Category, Collection, ItemBundle,
 * Video, Link), with cover and preview maps keyed "WIDTHxHEIGHT" as ClosestSizeResolver reads
 * them and URLs on the server's own address.
 */
final class Catalogue {

    /** The cover sizes each item gets: portrait 3:4 and landscape 16:9, two of each. */
    private static final String[] COVER_SIZES = {"300x400", "600x800", "640x360", "1280x720"};

    /**
     * The preview sizes: the first key sets the preview's ratio in the app's image strip, and
     * "480x480" is the share image a download keeps.
     */
    private static final String[] PREVIEW_SIZES = {"600x800", "1200x1600", "480x480"};

    /** The types a search looks through. */
    private static final List<String> SEARCHABLE = Arrays.asList("work", "series", "bundle", "video", "link");

    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, JsonObject> offers = new LinkedHashMap<>();

    Catalogue(JsonObject data) {
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            items.put(item.get("id").getAsString(), item);
        }
        if (data.has("subscriptions")) {
            for (JsonElement element : data.getAsJsonArray("subscriptions")) {
                JsonObject offer = element.getAsJsonObject();
                offers.put(offer.get("id").getAsString(), offer);
            }
        }
    }

    /**
     * The item with this id and type, or null.
     */
    JsonObject find(String id, String type) {
        JsonObject item = items.get(id);
        return item != null && type.equals(string(item, "type")) ? item : null;
    }

    /**
     * The item with this id of any type, or null.
     */
    JsonObject find(String id) {
        return items.get(id);
    }

    /**
     * Items marked "development" are shown to development accounts only.
     */
    static boolean isDevelopment(JsonObject item) {
        return bool(item, "development", false);
    }

    /**
     * The subscription offer with this id, or null.
     */
    JsonObject offer(String id) {
        return offers.get(id);
    }

    /**
     * Whether the work is closed to a country, by the same rules as Work.availability: an
     * included list wins over an excluded one.
     */
    static boolean isRestricted(JsonObject work, String country) {
        JsonObject restrictions = work.getAsJsonObject("restrictions");
        if (restrictions == null || country == null) {
            return false;
        }
        JsonArray included = restrictions.getAsJsonArray("includedGeos");
        JsonArray excluded = restrictions.getAsJsonArray("excludedGeos");
        if (included != null && included.size() > 0) {
            return !contains(included, country);
        }
        return excluded != null && contains(excluded, country);
    }

    /**
     * The item as the app parses it. A deep answer also holds the item's parts (a collection's
     * or bundle's sections, a category's objects, a series' works, a work's related and next
     * works); the parts themselves are shallow.
     */
    JsonObject render(JsonObject item, String base, boolean deep) {
        JsonObject out = renderBase(item, base);
        String type = string(item, "type");
        switch (type) {
            case "work":
                renderWork(out, item, base, deep);
                break;
            case "series":
                if (deep) {
                    out.add("works", renderAll(item.getAsJsonArray("works"), base, "work"));
                }
                break;
            case "category":
                if (deep) {
                    out.add("objects", renderAll(item.getAsJsonArray("objects"), base, null));
                    if (item.has("layout")) {
                        out.add("layout", item.get("layout"));
                    }
                }
                break;
            case "collection":
            case "bundle":
                if (deep) {
                    JsonArray sections = new JsonArray();
                    for (String id : ids(item.getAsJsonArray("sections"))) {
                        JsonObject section = find(id, "category");
                        if (section != null) {
                            sections.add(render(section, base, true));
                        }
                    }
                    out.add("sections", sections);
                }
                break;
            case "video":
                out.add("urls", urls(item.getAsJsonArray("urls"), base));
                out.addProperty("videoType", string(item, "videoType"));
                out.addProperty("duration", string(item, "duration"));
                out.addProperty("durationInSeconds", item.has("durationInSeconds") ? item.get("durationInSeconds").getAsInt() : 0);
                break;
            case "link":
                out.add("urls", urls(item.getAsJsonArray("urls"), base));
                break;
        }
        return out;
    }

    /**
     * The items whose name, sub-name or description holds the query (any letter case), as a
     * collection with one section of results; no section when nothing matches.
     */
    JsonObject search(String query, String base, boolean development) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        if (!needle.isEmpty()) {
            for (JsonObject item : items.values()) {
                if (!SEARCHABLE.contains(string(item, "type")) || (isDevelopment(item) && !development)) {
                    continue;
                }
                if (matches(item, "name", needle) || matches(item, "subName", needle)
                        || matches(item, "description", needle)) {
                    results.add(render(item, base, false));
                }
            }
        }

        JsonObject collection = new JsonObject();
        collection.addProperty("id", "search_results");
        collection.addProperty("type", "collection");
        collection.addProperty("name", query);
        collection.addProperty("fullName", query);
        collection.addProperty("sortableName", query);
        collection.addProperty("paid", false);
        JsonArray sections = new JsonArray();
        if (results.size() > 0) {
            JsonObject section = new JsonObject();
            section.addProperty("id", "search_results_section");
            section.addProperty("type", "category");
            section.addProperty("name", query);
            section.addProperty("paid", false);
            section.add("objects", results);
            sections.add(section);
        }
        collection.add("sections", sections);
        return collection;
    }

    /**
     * A user's purchases as CloudPurchasedLoader reads them: purchased series and works, each in
     * its own list.
     */
    JsonObject purchases(List<String> ids, String base) {
        JsonArray series = new JsonArray();
        JsonArray works = new JsonArray();
        for (String id : ids) {
            JsonObject item = find(id);
            if (item == null) {
                continue;
            }
            String type = string(item, "type");
            if ("series".equals(type)) {
                series.add(render(item, base, false));
            } else if ("work".equals(type)) {
                works.add(render(item, base, false));
            }
        }
        JsonObject out = new JsonObject();
        out.add("series", series);
        out.add("works", works);
        return out;
    }

    private JsonObject renderBase(JsonObject item, String base) {
        JsonObject out = new JsonObject();
        String id = string(item, "id");
        String name = string(item, "name");
        String subName = string(item, "subName");
        String fullName = item.has("fullName") ? string(item, "fullName")
                : subName == null ? name : name + ": " + subName;
        boolean paid = bool(item, "paid", false);

        out.addProperty("id", id);
        out.addProperty("type", string(item, "type"));
        out.addProperty("name", name);
        if (subName != null) {
            out.addProperty("subName", subName);
        }
        out.addProperty("fullName", fullName);
        out.addProperty("sortableName", item.has("sortableName") ? string(item, "sortableName") : fullName);
        if (item.has("description")) {
            out.addProperty("description", string(item, "description"));
        }
        if (item.has("color")) {
            out.add("cover", images(string(item, "color"), COVER_SIZES, base));
        }
        out.addProperty("paid", paid);
        out.addProperty("priceTier", paid ? (item.has("priceTier") ? item.get("priceTier").getAsInt() : 1) : 0);
        out.add("skus", item.has("skus") ? item.get("skus") : new JsonArray());
        out.addProperty("slug", item.has("slug") ? string(item, "slug") : id);
        if (item.has("updated") || item.has("released")) {
            out.addProperty("updated", string(item, item.has("updated") ? "updated" : "released"));
        }
        if (item.has("badge")) {
            out.addProperty("badge", string(item, "badge"));
        }
        JsonArray subscriptions = new JsonArray();
        for (String offerId : ids(item.getAsJsonArray("subscriptions"))) {
            JsonObject offer = offer(offerId);
            if (offer != null) {
                subscriptions.add(offer);
            }
        }
        out.add("subscriptions", subscriptions);
        return out;
    }

    private void renderWork(JsonObject out, JsonObject item, String base, boolean deep) {
        out.addProperty("availableForDevice", bool(item, "availableForDevice", true));
        out.addProperty("latestVersion", item.has("latestVersion") ? string(item, "latestVersion") : "1");
        out.addProperty("originalAspectRatio", 0.75f);
        JsonArray previews = new JsonArray();
        for (String color : ids(item.getAsJsonArray("previews"))) {
            previews.add(images(color, PREVIEW_SIZES, base));
        }
        out.add("previewImages", previews);
        if (item.has("restrictions")) {
            out.add("restrictions", item.get("restrictions"));
        }
        if (item.has("released")) {
            out.addProperty("released", string(item, "released"));
        }
        out.addProperty("rightToLeft", bool(item, "rightToLeft", false));
        JsonObject features = new JsonObject();
        JsonObject given = item.getAsJsonObject("features");
        for (String feature : new String[]{"motion", "pano", "parallax", "sound", "spread"}) {
            features.addProperty(feature, given != null && bool(given, feature, false));
        }
        out.add("features", features);

        JsonObject series = item.has("series") ? find(string(item, "series"), "series") : null;
        if (series != null) {
            out.add("series", render(series, base, false));
        }
        if (deep) {
            out.add("related", renderAll(item.getAsJsonArray("related"), base, "work"));
            JsonObject next = item.has("nextWork") ? find(string(item, "nextWork"), "work") : null;
            if (next != null) {
                out.add("nextWork", render(next, base, false));
            }
        }
    }

    /**
     * The shallow answers for a list of ids, of one type or (null) of any; unknown ids are left
     * out.
     */
    private JsonArray renderAll(JsonArray idList, String base, String type) {
        JsonArray out = new JsonArray();
        for (String id : ids(idList)) {
            JsonObject item = type == null ? find(id) : find(id, type);
            if (item != null) {
                out.add(render(item, base, false));
            }
        }
        return out;
    }

    private static JsonObject images(String color, String[] sizes, String base) {
        JsonObject map = new JsonObject();
        for (String size : sizes) {
            map.addProperty(size, base + CoverImages.path(color, size));
        }
        return map;
    }

    private static JsonArray urls(JsonArray given, String base) {
        JsonArray out = new JsonArray();
        for (String url : ids(given)) {
            out.add(url.replace("{base}", base));
        }
        return out;
    }

    private static boolean matches(JsonObject item, String field, String needle) {
        String value = string(item, field);
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (value.equalsIgnoreCase(element.getAsString())) {
                return true;
            }
        }
        return false;
    }

    static String[] ids(JsonArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] out = new String[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsString();
        }
        return out;
    }

    static String string(JsonObject object, String field) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static boolean bool(JsonObject object, String field, boolean otherwise) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? otherwise : element.getAsBoolean();
    }
}
