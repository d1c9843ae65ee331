/*
 * A RecyclerView that trades places with an optional empty view. Whenever an adapter is set, or
 * the adapter reports a whole-set change, it shows the empty view and hides itself if there are no
 * items, and does the reverse otherwise.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SeriesRecyclerView extends RecyclerView {

    private View emptyView;
    /**
     * Only onChanged is overridden, so range notifications such as inserts or removals do not
     * recompute the empty state.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    public SeriesRecyclerView(Context context) {
        super(context);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter has to be read before super.setAdapter replaces it. updateEmptyState
        // comes afterwards so that it reads the new adapter.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);
        updateEmptyState();
    }

    private void updateEmptyState() {

        if (emptyView != null && getAdapter() != null) {

            boolean isEmpty = (getAdapter().getItemCount() == 0);
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }
}
