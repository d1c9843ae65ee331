/*
 * Lays out a row of cover tiles. bind reads the entry's item: a LoadResults.Row adds one
 * GroupingItemView for each filled Slot, and any other item adds a single full-width cover. A
 * non-null selection map puts every tile in editing mode and marks those whose item the map holds.
 * Taps go to the listener with the row and the slot's index, and release empties the row for
 * reuse.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.ItemAdapter;
import com.cyrelor.reader.LoadResults;
import com.cyrelor.reader.SectionAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * One My Books row: the covers of its slots side by side, each a
 * {@link GroupingItemView}. Given a selection map the row is in editing mode and marks the
 * selected covers.
 */
public class GroupingView extends LinearLayout implements ItemDelegate {

    private boolean hasContent;

    public GroupingView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void release() {
        removeAllViews();
        hasContent = false;
    }

    @Override
    public void bind(final int row, SectionAdapter.Entry entry, boolean clear,
                     HashMap<String, Item> items, final ItemAdapter.OnItemClickListener listener,
                     LayoutInflater inflater, ViewGroup parent) {
        // Without clear, the new covers are added after those already present.
        if (clear) {
            release();
        }

        Context context = getContext();
        Item item = entry.item;
        List<AbstractSlot> slots = (item instanceof LoadResults.Row) ? ((LoadResults.Row) item).slots : null;

        // Falls back to the screen width while the parent has not been laid out.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        boolean editing = items != null;

        if (slots == null) {
            // A plain item fills the row: at 1080 px it is 1080 wide and 1440 high.
            addCover(item, 1f, 4f / 3f, width, row, 0, editing, items, listener);
        } else {
            for (int i = 0; i < slots.size(); i++) {
                AbstractSlot slot = slots.get(i);
                // Other slot kinds and empty slots add nothing, but index i still counts them, so
                // the reported indices are slot positions.
                if (slot instanceof Slot && ((Slot) slot).item != null) {
                    addCover(((Slot) slot).item, slot.width, slot.ratio, width, row, i, editing,
                            items, listener);
                }
            }
        }
    }

    /**
     * A cover takes its slot's share of the row width; its height is the width times the ratio.
     */
    private void addCover(final Item item, float share, float ratio, int rowWidth, final int row,
                          final int index, boolean editing, HashMap<String, Item> items,
                          final ItemAdapter.OnItemClickListener listener) {
        GroupingItemView itemView = new GroupingItemView(getContext());
        // Truncated: a row of 1080 with share 0.25 gives 270 px, and ratio 1.5 then gives a height
        // of 405.
        int width = (int) (rowWidth * share);
        itemView.bind(item, ratio, width);
        itemView.setEditing(editing);
        // Short-circuits when not editing, so a null map is never searched. Selection matches
        // items by equals against the map's values.
        itemView.setEditingModeSelected(editing && items.containsValue(item));
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(item, row, index);
                }
            }
        });
        addView(itemView, new LayoutParams(width, (int) (width * ratio)));
        hasContent = true;
    }

    @Override
    public boolean hasContent() {
        return hasContent;
    }
}
