/*
 * Lays a Collection's sections out as list rows twice, once with portrait and once with landscape
 * layout details, and packs them with the section copies into a LoadResult. of walks the sections
 * once, giving each non-null one a section index shared by both orientations. addSection fills a
 * row list: an optional header, an optional carousel, then slots packed left to right until the
 * width reaches one. Errors take the other path, a LoadResult holding only the throwable. Rows are
 * Items, so the same lists can feed ItemAdapter directly.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Slot;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns a loaded Collection into the rows the lists show, once for portrait and once for
 * landscape. Every list loader of the app (store, search, My Books, library, cloud) delivers a
 * {@link LoadResult}.
 */
public class LoadResults {

    /**
     * Used when a section has no layout detail for an orientation: two covers a row in portrait,
     * four in landscape, each 4:3 high.
     */
    private static final float DEFAULT_RATIO = 4f / 3f;
    /**
     * Widths are fractions of a full row, whose width is 1.
     */
    private static final float PORTRAIT_DEFAULT_WIDTH = 0.5f;
    private static final float LANDSCAPE_DEFAULT_WIDTH = 0.25f;

    /**
     * The outcome of one load. Either error is set, or the lists are (never null, maybe empty).
     */
    public static class LoadResult {
        public Throwable error;

        /**
         * The loaded collection itself, whose name titles the screen. Null for an error or an
         * empty result.
         */
        public Category category;

        /**
         * Every row of every section, in order, as {@link Row}s.
         */
        public LinkedList<Item> portraitItems;
        public LinkedList<Item> landscapeItems;

        /**
         * One entry a section: a copy of the section whose objects are its {@link Row}s.
         */
        public LinkedList<Category> portraitSections;
    }

    /**
     * One list row: a section's header (no slots) or slots that share the row's width, each slot
     * holding its item(s).
     */
    public static class Row extends Item {
        public Category section;
        public int sectionIndex;
        public List<AbstractSlot> slots;

        public boolean isHeader() {
            return slots == null;
        }
    }

    public static LoadResult of(Collection collection, boolean hasItems) {
        LoadResult result = new LoadResult();
        result.portraitItems = new LinkedList<>();
        result.landscapeItems = new LinkedList<>();
        result.portraitSections = new LinkedList<>();

        // A null collection gives empty lists and a null category rather than an error.
        if (collection != null) {
            result.category = new Category(collection);
            // Holds the original, non-null sections in order, not their row copies.
            result.category.objects = new ArrayList<>();

            int sectionIndex = 0;
            List<Category> sections = collection.sections;
            if (sections != null) {
                for (Category section : sections) {
                    // A null section is skipped without using up an index, so indices stay
                    // contiguous.
                    if (section == null) {
                        continue;
                    }
                    result.category.objects.add(section);
                    result.portraitSections.add(addSection(result.portraitItems, section, sectionIndex,
                            section.layout != null ? section.layout.portraitDetail : null,
                            PORTRAIT_DEFAULT_WIDTH, hasItems));
                    // Only the portrait pass keeps its section copy; the landscape pass
                    // contributes its rows alone.
                    addSection(result.landscapeItems, section, sectionIndex,
                            section.layout != null ? section.layout.landscapeDetail : null,
                            LANDSCAPE_DEFAULT_WIDTH, hasItems);
                    sectionIndex++;
                }
            }
        }
        return result;
    }

    /**
     * The store's result for a category, collection or bundle. The previous result of the loader
     * is replaced as a whole; a bundle (hasItems) shows each section under its name.
     */
    public static LoadResult build(Context context, LoadResult previous, Collection collection, boolean hasItems) {
        return of(collection, hasItems);
    }

    public static LoadResult error(Throwable error) {
        LoadResult result = new LoadResult();
        result.error = error;
        return result;
    }

    /**
     * Lays the section's objects into rows: the carousel's items first, then the detail's slots in
     * order, then its default slot for the rest. A row is full when the next slot would take it past
     * the whole width. Returns a copy of the section whose objects are its rows.
     */
    private static Category addSection(LinkedList<Item> rows, Category section,
                                       int sectionIndex, LayoutDetail detail, float defaultWidth, boolean hasItems) {
        Category sectionRows = new Category(section);
        sectionRows.layout = section.layout;
        sectionRows.objects = new ArrayList<>();

        // A null object list counts as empty, and then no header and no slot row are added.
        List<Item> objects = section.objects != null ? section.objects : new ArrayList<Item>();
        if (hasItems && !objects.isEmpty()) {
            // The header row has null slots, which is what Row.isHeader tests.
            sectionRows.objects.add(newRow(section, sectionIndex, null));
        }
        int next = 0;

        if (detail != null && detail.carousel != null && detail.carousel.defaultSlot != null
                && detail.carousel.numberOfItems > 0) {
            CarouselSlot carousel = new CarouselSlot(detail.carousel);
            // The carousel takes objects from the front, up to numberOfItems; next then points at
            // the first object left for the slots.
            while (next < objects.size() && carousel.itemCount() < detail.carousel.numberOfItems) {
                carousel.addItem(objects.get(next++));
            }
            List<AbstractSlot> slots = new ArrayList<>(1);
            slots.add(carousel);
            sectionRows.objects.add(newRow(section, sectionIndex, slots));
        }

        Slot defaultSlot = (detail != null && detail.defaultSlot != null)
                ? detail.defaultSlot : new Slot(defaultWidth, DEFAULT_RATIO, null);
        String overlay = detail != null ? detail.overlay : null;

        List<AbstractSlot> row = new ArrayList<>();
        float rowWidth = 0f;
        int slotIndex = 0;
        while (next < objects.size()) {
            // slotIndex runs across rows, so the detail's slots apply to the first objects in
            // order and the default slot to every object after them.
            Slot template = (detail != null && detail.slots != null && slotIndex < detail.slots.size())
                    ? detail.slots.get(slotIndex) : defaultSlot;
            slotIndex++;

            AbstractSlot slot = template.copy();
            // The template's own overlay wins over the detail's overlay; the last object's
            // lastOverlay wins over both.
            if (slot.overlay == null) {
                slot.overlay = overlay;
            }
            if (next == objects.size() - 1 && detail != null && detail.lastOverlay != null) {
                slot.overlay = detail.lastOverlay;
            }
            slot.addItem(objects.get(next++));

            // 0.001 lets three thirds fill a row
            if (!row.isEmpty() && rowWidth + slot.width > 1.001f) {
                sectionRows.objects.add(newRow(section, sectionIndex, row));
                row = new ArrayList<>();
                rowWidth = 0f;
            }
            row.add(slot);
            rowWidth += slot.width;
        }
        if (!row.isEmpty()) {
            sectionRows.objects.add(newRow(section, sectionIndex, row));
        }

        // Every row, header and carousel included, also goes into the shared list for the
        // orientation.
        rows.addAll(sectionRows.objects);
        return sectionRows;
    }

    private static Row newRow(Category section, int sectionIndex, List<AbstractSlot> slots) {
        Row row = new Row();
        // Rows take the section's id and names, so a header row shows the section's title.
        row.id = section.id;
        row.type = "row";
        row.name = section.name;
        row.subName = section.subName;
        row.section = section;
        row.sectionIndex = sectionIndex;
        row.slots = slots;
        return row;
    }
}
