/*
 * Switches a description between four lines and its full length. bind finds the text and separator
 * children once, shows the item's text and keeps the current expanded state. Tapping the view
 * flips that state.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.net.models.Item;

/**
 * An item's description. Collapsed it shows the first lines only; a tap expands or collapses it.
 */
public class ItemDescriptionView extends LinearLayout {

    private static final int COLLAPSED_LINES = 4;

    private TextView descriptionView;
    private View separator;
    private boolean expanded = false;

    public ItemDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views are looked up on the first bind only.
     */
    public void bind(Item item) {
        // The children come from inflation, which finishes after the constructor, so they are
        // looked up here instead.
        if (descriptionView == null) {
            descriptionView = (TextView) findViewById(R.id.description);
            separator = findViewById(R.id.separator);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!expanded);
                }
            });
        }

        descriptionView.setText(item.description);
        // Reapplies the stored state, so a state set before the first bind takes effect here.
        setExpanded(expanded);
    }

    public void unbind() {
        if (descriptionView != null) {
            // The expanded state is kept, so the next bind opens the same way.
            descriptionView.setText(null);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (descriptionView != null) {
            descriptionView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        }
    }

    /**
     * On a detail screen the section is set off from the one above by its separator.
     */
    public void setDetailMode(boolean detailMode) {
        // Before the first bind the separator has not been found, and this call does nothing.
        if (separator != null) {
            separator.setVisibility(detailMode ? VISIBLE : GONE);
        }
    }
}
