/*
 * Mirrors resource ids from the generated R class into nested holder classes grouped by resource
 * kind: colors, dimensions, drawables, view ids, layouts and strings. Each field only holds the R
 * value of the same name, so callers reach an id as AppResources.<Kind>.<name>. Renaming or
 * removing a resource breaks compilation here first. The classes hold no state and no logic, so
 * adding a resource means adding one field that points at its R entry.
 */
package com.cyrelor.base;

/**
 * Resource ids the base library reads, gathered by type. Each points at the generated R.
 */
public final class AppResources {

    /**
     * Colors and ColorRes both hold R.color ids; the split only groups them for callers and does
     * not change the kind of value.
     */
    public static final class Colors {
        public static final int app_color_primary = R.color.app_color_primary;
    }

    public static final class ColorRes {
        public static final int app_progress_button_color = R.color.app_progress_button_color;
        public static final int progress_button_mask = R.color.progress_button_mask;
    }

    /**
     * A DimenRes value is a resource id, not a pixel size; callers must resolve it through
     * Resources to get the dimension.
     */
    public static final class DimenRes {
        public static final int work_cover_height = R.dimen.work_cover_height;
    }

    public static final class DrawableIds {
        public static final int highlight_mask_update = R.drawable.highlight_mask_update;
        public static final int image_border = R.drawable.image_border;
        public static final int interactivity_indicator = R.drawable.interactivity_indicator;
        public static final int over_state = R.drawable.over_state;
        public static final int stat_notify_logo = R.drawable.stat_notify_logo;
        public static final int tap_here_background = R.drawable.tap_here_background;
        public static final int tap_here_background_rot180 = R.drawable.tap_here_background_rot180;
    }

    /**
     * Each name must match the id declared in the layout XML exactly, snake case or camel case as
     * it stands, because the field refers to R.id by that name.
     */
    public static final class Ids {
        public static final int cover_image_view = R.id.cover_image_view;
        public static final int cover_name = R.id.cover_name;
        public static final int cover_subname = R.id.cover_subname;
        public static final int default_spinner = R.id.default_spinner;
        public static final int hint = R.id.hint;
        public static final int licenseTextView = R.id.licenseTextView;
        public static final int page_spinner = R.id.page_spinner;
        public static final int progress = R.id.progress;
        public static final int progress_complete = R.id.progress_complete;
        public static final int progress_fast = R.id.progress_fast;
        public static final int progress_normal = R.id.progress_normal;
        public static final int spinner = R.id.spinner;
        public static final int text_area = R.id.text_area;
        public static final int titleTextView = R.id.titleTextView;
    }

    public static final class LayoutRes {
        public static final int view_cover = R.layout.view_cover;
        public static final int view_progress_spinner = R.layout.view_progress_spinner;
    }

    /**
     * These are ids only; they become localized text through a Context, for example getString(id).
     */
    public static final class StringRes {
        public static final int download = R.string.download;
        public static final int iab_error = R.string.iab_error;
        public static final int label_owned = R.string.label_owned;
        public static final int loading = R.string.loading;
        public static final int notif_continue_series = R.string.notif_continue_series;
        public static final int notif_continue_series_no_sub = R.string.notif_continue_series_no_sub;
        public static final int notif_download_complete = R.string.notif_download_complete;
        public static final int notif_finish_work = R.string.notif_finish_work;
        public static final int phone_size = R.string.phone_size;
        public static final int script_size = R.string.script_size;
        public static final int unavailable = R.string.unavailable;
    }
}
