/*
 * Provides an abstract BaseAdapter whose only addition is the Entry type, which pairs a row's Item
 * with its section index; subclasses supply the list methods.
 */
package com.cyrelor.reader;

import android.widget.BaseAdapter;

import com.cyrelor.base.net.models.Item;

/**
 * A list adapter over sections, whose rows are {@link Entry}s.
 */
public abstract class SectionAdapter extends BaseAdapter {

    /**
     * One list entry: an object of the section at index {@link #section}, such as a
     * {@link LoadResults.Row}.
     */
    public static class Entry {
        public final int section;
        public final Item item;

        public Entry(int section, Item item) {
            this.section = section;
            this.item = item;
        }
    }
}
