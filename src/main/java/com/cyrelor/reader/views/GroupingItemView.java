/*
 * Draws one cover tile. The constructor stacks a cover image, a name line at the bottom and a
 * hidden check mark. bind loads the cover sized for the tile, and the editing methods set the
 * check mark and the transparency.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Item;
import com.squareup.picasso.Picasso;

/**
 * One cover of a My Books row, with its name. In editing mode it shows whether it is selected.
 */
public class GroupingItemView extends FrameLayout {

    private final ImageView coverView;
    private final TextView nameView;
    private final TextView checkView;
    private boolean editing;

    public GroupingItemView(Context context) {
        super(context);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        checkView = new TextView(context);
        checkView.setText("\u2713");
        checkView.setTextColor(Color.WHITE);
        addView(checkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        checkView.setVisibility(GONE);
    }

    public void bind(Item item, float ratio, int width) {
        nameView.setText(item.name);
        setContentDescription(item.fullName);
        if (item.cover != null) {
            // Picks the cover url nearest to the tile's ratio and width.
            String url = ClosestSizeResolver.resolveClosest(item.cover, ratio, width);
            Picasso.with(getContext()).load(url).into(coverView);
        } else {
            // Clears any image from an earlier bind when the item has no cover.
            coverView.setImageDrawable(null);
        }
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Entering or leaving editing always starts unselected, so callers set the selection after
        // this call.
        setEditingModeSelected(false);
    }

    public void setEditingModeSelected(boolean selected) {
        // Not editing: no check, full opacity. Editing and selected: check shown, full opacity.
        // Editing and unselected: no check, alpha 0.6.
        checkView.setVisibility(editing && selected ? VISIBLE : GONE);
        setAlpha(editing && !selected ? 0.6f : 1f);
    }
}
