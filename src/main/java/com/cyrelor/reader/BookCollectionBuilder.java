/*
 * Turns a list of works into a Collection of Category sections in one of two ways.
 * buildSeriesCollection merges works that carry a series id into Series items by series
 * sortableName and puts the rest in a single-issue section. buildGroupedCollection looks each
 * series id up in ReaderPrefs, makes one section per stored series plus an Other section, and
 * gives each section a layout from createLayout. Both take a sort type where 1 orders by
 * sortableName descending and any other value ascending, ignoring case.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.ListUtils;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.ReaderPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds only static methods, and each call builds its own maps and sections, so no state is shared
 * between calls.
 */
public class BookCollectionBuilder {

    /**
     * Returns null when no work yields a section. Works are merged by series sortableName rather
     * than series id, so two series ids with the same sortableName end up in one Series item.
     */
    public static Collection buildSeriesCollection(LinkedList<Work> works, Context context, int sortType) {
        HashMap<String, Series> mapSeries = new HashMap<>();
        TreeMap<String, Work> mapWorks = new TreeMap<>();
        for (Work work : ListUtils.nonNull(works)) {
            if (work.series == null || work.series.id == null) {
                // Keyed by sortableName, so a later work with the same name replaces the earlier
                // one and only one of them reaches the single-issue section.
                mapWorks.put(work.sortableName, work);
            } else {
                Series series = mapSeries.get(work.series.sortableName);

                // The first work of a series creates the Series from that work; later works of the
                // same series are appended to its works list.
                if (series == null) {
                    series = new Series(work);
                } else {
                    series.works.add(work);
                }

                // Putting an existing Series back changes nothing; for a new one this is what
                // stores it.
                mapSeries.put(work.series.sortableName, series);
            }
        }

        Collection myBooks = new Collection();
        myBooks.sections = new LinkedList<Category>();

        final Comparator<Item> sortFunction;

        // The default label comes first, but Java still matches case 1 by value. For names "apple"
        // and "Banana", sortType 1 gives Banana, apple, and every other value gives apple, Banana.
        switch (sortType) {
            default:
                sortFunction = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        return compareItems(lhs, rhs);
                    }

                    public int compareItems(Item lhs, Item rhs) {
                        return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                    }
                };
                break;
            case 1:
                sortFunction = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        return compareItems(lhs, rhs);
                    }

                    public int compareItems(Item lhs, Item rhs) {
                        return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                    }
                };
                break;

        }

        // The series section is added before the single-issue section, so when both exist the
        // series come first whatever the sort order.
        if (!mapSeries.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_series";
            category.name = context.getString(R.string.work_section_series);
            category.objects = new ArrayList<Item>();
            for (Map.Entry<String, Series> entry : mapSeries.entrySet()) {
                // Mark each entry as a series
                Series value = entry.getValue();
                value.type = "series";
                category.objects.add(value);
            }

            // Sort series
            Collections.sort(category.objects, sortFunction);

            myBooks.sections.add(category);
        }

        if (!mapWorks.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = context.getString(R.string.single_issue_label);
            category.objects = new ArrayList<Item>();
            // The TreeMap order here is case-sensitive and is replaced by the sort below, which
            // ignores case and may run descending.
            for (Map.Entry<String, Work> entry : mapWorks.entrySet()) {
                category.objects.add(entry.getValue());
            }

            // Sort
            Collections.sort(category.objects, sortFunction);
            myBooks.sections.add(category);
        }

        // Callers get null, not an empty Collection, when there were no works to place.
        return myBooks.sections.isEmpty() ? null : myBooks;

    }

    /**
     * Unlike buildSeriesCollection this never returns null: for a null or empty list it returns a
     * new Collection whose sections are not assigned here. Grouping needs stored series data, so a
     * work whose series id has none in ReaderPrefs is treated as a single issue and goes to Other.
     */
    public static Collection buildGroupedCollection(LinkedList<Work> works, Context context, int sortType) {
        Collection myBooks;
        if (works == null || works.size() == 0) {
            myBooks = new Collection();
        } else {
            final Comparator<Item> sortFunction;

            switch (sortType) {
                default:
                    sortFunction = new Comparator<Item>() {
                        @Override
                        public int compare(Item lhs, Item rhs) {
                            return compareItems(lhs, rhs);
                        }

                        public int compareItems(Item lhs, Item rhs) {
                            return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                        }
                    };
                    break;
                case 1:
                    sortFunction = new Comparator<Item>() {
                        @Override
                        public int compare(Item lhs, Item rhs) {
                            return compareItems(lhs, rhs);
                        }

                        public int compareItems(Item lhs, Item rhs) {
                            return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                        }
                    };
                    break;

            }

            // Sections are keyed by the stored series sortableName. The inner maps order each
            // series' works by case-sensitive String order and are not re-sorted, so only the
            // order of the sections follows sortType.
            TreeMap<String, TreeMap<String, Work>> mapSeries = new TreeMap<>();
            TreeMap<String, Work> mapWorks = new TreeMap<>();
            HashMap<String, ReaderPrefs.SeriesData> mapSeriesData = new HashMap<>();

            for (Work work : works) {
                if (work.series == null || work.series.id == null) {
                    mapWorks.put(work.sortableName, work);
                } else {
                    // Looked up once per work, so works of the same series repeat the lookup.
                    ReaderPrefs.SeriesData data = ReaderPrefs.getInstance(context).getSeriesData(work.series.id);

                    if (data == null) {
                        mapWorks.put(work.sortableName, work);
                    } else {
                        TreeMap<String, Work> treeMap = mapSeries.get(data.sortableName);

                        if (treeMap == null) {
                            treeMap = new TreeMap<>();
                            mapSeries.put(data.sortableName, treeMap);
                            // The data for a key is recorded only from the first work seen, and it
                            // later supplies that section's id and names.
                            mapSeriesData.put(data.sortableName, data);
                        }
                        // A second work with the same sortableName in one series replaces the
                        // first.
                        treeMap.put(work.sortableName, work);

                    }
                }
            }

            myBooks = new Collection();
            // Sorting this list of Category with a Comparator of Item below compiles only because
            // Category is an Item.
            myBooks.sections = new LinkedList<Category>();
            for (Map.Entry<String, TreeMap<String, Work>> entry : mapSeries.entrySet()) {
                ReaderPrefs.SeriesData data = mapSeriesData.get(entry.getKey());
                Category category = new Category();
                category.id = data.id;
                category.name = data.name;
                category.subName = data.subName;
                category.fullName = data.fullName;
                category.sortableName = data.sortableName;
                category.objects = new ArrayList<Item>();

                for (Map.Entry<String, Work> workEntry : entry.getValue().entrySet()) {
                    category.objects.add(workEntry.getValue());
                }

                // The layout depends on how many works the section ended up with.
                category.layout = createLayout(category);
                myBooks.sections.add(category);
            }

            if (mapWorks.size() > 0) {
                Category category = new Category();
                category.id = "Other";
                category.name = "Other";
                category.subName = "Other";
                category.fullName = "Other";
                // Other is added last, but the final sort places it among the series by this name:
                // ascending, a series "Batman" comes before it and "Zorro" after it.
                category.sortableName = "Other";
                category.objects = new ArrayList<Item>();

                for (Map.Entry<String, Work> entry : mapWorks.entrySet()) {
                    category.objects.add(entry.getValue());
                }

                category.layout = createLayout(category);
                myBooks.sections.add(category);
            }

            // Sort series
            Collections.sort(myBooks.sections, sortFunction);

        }

        return myBooks;
    }

    /**
     * Returns a layout only for one or two objects. Any other count, including zero or three or
     * more, leaves it null. Throws if objects is null; buildGroupedCollection always fills it
     * first.
     */
    public static Layout createLayout(Category category) {

        // Evaluates to 0.5625 and is used as the same ratio for every slot.
        final float ratio = 9f / 16f; // 9:16 ratio

        Layout layout = null;
        switch (category.objects.size()) {
            case 1:
                // single item uses all the width
                ArrayList<Slot> single = new ArrayList<>(1);
                single.add(new Slot(1.0f, ratio, null));
                // and half the width in the second layout
                ArrayList<Slot> shrunkenDouble = new ArrayList<>(1);
                shrunkenDouble.add(new Slot(0.5f, ratio, null));
                layout = new Layout(new LayoutDetail(single, null), new LayoutDetail(shrunkenDouble, null));
                break;

            case 2:
                // two items share the width
                ArrayList<Slot> doubleSlots = new ArrayList<>(2);
                doubleSlots.add(new Slot(0.5f, ratio, null));
                doubleSlots.add(new Slot(0.5f, ratio, null));
                // Both LayoutDetails share one slot list object, so a change to that list shows in
                // both.
                layout = new Layout(new LayoutDetail(doubleSlots, null), new LayoutDetail(doubleSlots, null));
                break;

        }
        return layout;
    }

}
