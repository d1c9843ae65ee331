/*
 * Shows loaded rows in a ListView, choosing for each row between a carousel built by SlotAdapter,
 * a plain title text for section headers, and a recycled GroupingView for the row's covers.
 * setItems filters and copies the rows, and getItemViewType and getView must agree on which rows
 * are carousels. The editing flag decides whether GroupingView receives the shared selectedItems
 * map. Selection is keyed by row position and place in the row, so keys refer to positions in the
 * current list. Views that scroll off have their image requests cancelled through the recycler
 * callback.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.views.GroupingView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter over the rows of a {@link LoadResults.LoadResult}. A tap reports the item with its
 * row (groupIndex) and its place in the row (index). In editing mode the owner selects items
 * instead of opening them.
 */
public class ItemAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    public interface OnItemClickListener {
        void onItemClicked(Item item, int groupIndex, int index);
    }

    /**
     * Two view types, matching getViewTypeCount; header text views are counted as TYPE_GROUPING.
     */
    private static final int TYPE_GROUPING = 0;
    private static final int TYPE_CAROUSEL = 1;

    private final Context context;
    private final boolean showHeaders;
    private final SlotAdapter slotAdapter;
    private final OnItemClickListener listener;
    private boolean editing;
    private LinkedList<Item> items = new LinkedList<>();
    /**
     * Keys are built by key(groupIndex, index), so the same item at two places counts as two
     * selections.
     */
    private final HashMap<String, Item> selectedItems = new HashMap<>();

    /**
     * @param editing     whether the list starts in editing mode
     * @param showHeaders whether section header rows are shown
     */
    public ItemAdapter(Context context, boolean editing, boolean showHeaders, final OnItemClickListener listener) {
        this.context = context;
        this.editing = editing;
        this.showHeaders = showHeaders;
        this.listener = listener;
        // Carousel taps go to the same listener as grouping taps, with the carousel's own row and
        // index.
        this.slotAdapter = new SlotAdapter(context, new SlotAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Item item, int row, int index) {
                listener.onItemClicked(item, row, index);
            }
        });
    }

    /**
     * The rows to show; null empties the list.
     */
    public void setItems(LinkedList<Item> items) {
        // A fresh list is built, so the caller's list is left unchanged and later edits to it do
        // not reach the adapter.
        this.items = new LinkedList<>();
        if (items != null) {
            for (Item item : items) {
                // Header rows are dropped unless showHeaders is set; items that are not Rows
                // always stay.
                if (showHeaders || !(item instanceof LoadResults.Row) || !((LoadResults.Row) item).isHeader()) {
                    this.items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    public void toggleEditing() {
        editing = !editing;
        if (!editing) {
            // Leaving editing mode discards the selection, so entering it again starts empty.
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public Map<String, Item> getSelectedItems() {
        // The live map is returned; callers removing entries change the adapter's selection
        // directly.
        return selectedItems;
    }

    /**
     * Selects the item, or deselects it when already selected.
     */
    public void selectItem(Item item, int groupIndex, int index) {
        String key = key(groupIndex, index);
        if (selectedItems.containsKey(key)) {
            selectedItems.remove(key);
        } else {
            selectedItems.put(key, item);
        }
    }

    public void deselectItem(String key) {
        selectedItems.remove(key);
    }

    public boolean isItemSelected(int groupIndex, int index) {
        return selectedItems.containsKey(key(groupIndex, index));
    }

    private static String key(int groupIndex, int index) {
        // For example, groupIndex 3 and index 1 give "3:1"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        return String.format(Locale.US, "%d:%d", groupIndex, index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setItems filters or replaces the rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = items.get(position);
        if (item instanceof LoadResults.Row && !((LoadResults.Row) item).isHeader()) {
            LoadResults.Row row = (LoadResults.Row) item;
            // Only a non-header row holding exactly one slot, a CarouselSlot, is a carousel; a
            // carousel mixed with other slots is drawn as a grouping.
            if (row.slots.size() == 1 && row.slots.get(0) instanceof CarouselSlot) {
                return TYPE_CAROUSEL;
            }
        }
        return TYPE_GROUPING;
    }

    /**
     * A carousel row and a section title are built anew; any other row is a GroupingView (the row's
     * covers), which reports its taps with the row's position. In editing mode it is given the selection.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (getItemViewType(position) == TYPE_CAROUSEL) {
            return slotAdapter.createCarousel((CarouselSlot) ((LoadResults.Row) item).slots.get(0));
        }
        if (item instanceof LoadResults.Row && ((LoadResults.Row) item).slots == null) {
            // A section title is a row of its own: a GroupingView holds GroupingItemViews only.
            TextView titleView = new TextView(context);
            titleView.setText(item.name);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding);
            return titleView;
        }
        // A recycled header TextView also has TYPE_GROUPING, so convertView is only reused when it
        // really is a GroupingView.
        GroupingView view = (convertView instanceof GroupingView) ? (GroupingView) convertView
                : new GroupingView(context);
        // Items that are not Rows are put in section 0.
        int section = (item instanceof LoadResults.Row) ? ((LoadResults.Row) item).sectionIndex : 0;
        view.bind(position, new SectionAdapter.Entry(section, item), true, editing ? selectedItems : null,
                listener, LayoutInflater.from(context), parent);
        return view;
    }

    /**
     * A row leaving the screen stops loading its covers.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        cancelImages(view);
    }

    private void cancelImages(View view) {
        if (view instanceof ImageView) {
            // The recursion walks the whole row, so every cover ImageView inside nested groups is
            // cancelled.
            Picasso.with(context).cancelRequest((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cancelImages(group.getChildAt(i));
            }
        }
    }
}
