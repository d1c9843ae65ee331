/*
 * Gson deserializer that turns a category JSON object into a Category. It walks the "objects"
 * array and picks Link, Video or plain Item per entry from its "type" field, parses "layout" into
 * a Layout, then parses the whole object as an Item for the base fields and copies them into the
 * Category before attaching the children and layout.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryDeserializer implements JsonDeserializer<Category> {
    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Category category;
        // A missing or JSON null input yields an empty Category whose objects and layout are null.
        if (json == null || json.isJsonNull()) {
            category = new Category();
        } else {
            // Children and layout are parsed with a plain Gson rather than the context, so
            // adapters registered with the caller's Gson are not applied to them.
            Gson gson = new Gson();
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement objectsElement = jsonObject.get("objects");
            // The list is created even when "objects" is absent, so a non-null input always gets a
            // non-null, possibly empty, objects list.
            List<Item> items = new ArrayList<>();
            if (objectsElement != null && !objectsElement.isJsonNull()) {
                JsonArray objectsArray = objectsElement.getAsJsonArray();
                for (int i = 0; i < objectsArray.size(); i++) {
                    JsonElement objectElement = objectsArray.get(i);
                    JsonObject objectJsonObject = null;
                    String objectType = null;

                    // Null entries are skipped, so the items list can be shorter than the JSON
                    // array. An entry without a type becomes a plain Item.
                    if (objectElement != null && !objectElement.isJsonNull()) {
                        objectJsonObject = objectElement.getAsJsonObject();
                        JsonElement typeElement = objectJsonObject.get("type");
                        objectType = typeElement != null && !typeElement.isJsonNull() ? typeElement.getAsString() : "";
                    }

                    // objectType is null only for a null entry, so this test skips those.
                    if (objectType != null && !objectJsonObject.isJsonNull()) {
                        // The match ignores case, so "LINK" and "Link" both map to Link; an empty
                        // or unknown type falls through to Item.
                        if (objectType.equalsIgnoreCase("link")) {
                            items.add(gson.fromJson(objectJsonObject, Link.class));

                        } else if (objectType.equalsIgnoreCase("video")) {
                            items.add(gson.fromJson(objectJsonObject, Video.class));

                        } else {
                            items.add(gson.fromJson(objectJsonObject, Item.class));
                        }
                    }
                }
            }
            JsonElement layoutElement = jsonObject.get("layout");
            Layout layout = null;
            if (layoutElement != null && !layoutElement.isJsonNull()) {
                layout = gson.fromJson(layoutElement.getAsJsonObject(), Layout.class);
            }
            // The base Item fields are read from the same JSON object, and the copy constructor
            // carries them into the Category.
            Item item = gson.fromJson(json, Item.class);
            category = new Category(item);
            category.objects = items;
            category.layout = layout;
        }
        return category;
    }
}
