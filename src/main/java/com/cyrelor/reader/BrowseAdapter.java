/*
 * Wraps the caller's ItemListener in ItemAdapter's OnItemClickListener, passing item, group index
 * and index through unchanged; listener must be non-null, since the wrapper calls it with no
 * check.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.models.Item;

/**
 * The {@link ItemAdapter} as the search list uses it, reporting a tap as a selection.
 */
public class BrowseAdapter extends ItemAdapter {

    public interface ItemListener {
        void onItemSelected(Item item, int groupIndex, int index);
    }

    public BrowseAdapter(Context context, boolean editing, boolean showHeaders, final ItemListener listener) {
        super(context, editing, showHeaders, new OnItemClickListener() {
            @Override
            public void onItemClicked(Item item, int groupIndex, int index) {
                listener.onItemSelected(item, groupIndex, index);
            }
        });
    }
}
