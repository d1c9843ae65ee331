/*
 * Plain data holders: an outer list and a nested entry type, every field public, mutable and
 * unchecked, with no behaviour.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * The drawer entries the config adds after the fixed ones.
 */
public class Navigation {
    public List<ExtraItem> extraItems;

    /**
     * One drawer entry: its title, and the type and id of the item it opens.
     */
    public static class ExtraItem {
        public String type;
        public String id;
        public String title;
    }
}
