/*
 * Supplies grid cells for a list of works, each a SeriesWorkGridView bound to a Work and to the
 * WorkItem at the same position. The cell count comes from works alone, so items must hold at
 * least as many entries as works, or getView fails on the missing index. Every cell shares the one
 * click listener passed in. measureAll lets a caller size all cells against a given width without
 * attaching them to a parent.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.graphicindia.reader.R;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;

import java.util.LinkedList;
import java.util.List;

public class SeriesWorkAdapter extends BaseAdapter {
    private Context context;
    private LinkedList<WorkItem> items;
    private List<Work> works;
    private View.OnClickListener clickListener;

    public SeriesWorkAdapter(Context context, LinkedList<WorkItem> items, List<Work> works,
                             View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.works = works;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        SeriesWorkGridView view;
        if (convertView == null) {
            view = (SeriesWorkGridView) inflater.inflate(R.layout.view_series_work_grid, parent, false);
        } else {
            view = (SeriesWorkGridView) convertView;
        }
        // A new or recycled cell is bound to this position's work.
        view.bind(works.get(position), items.get(position));

        view.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Inflates a fresh cell for each position, with no convertView and no parent, and measures it
     * at exactly the given width with unbounded height, so each cell takes its natural height for
     * that width. The measured cells are not kept here.
     */
    public void measureAll(int width) {
        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int count = getCount();
        for (int i = 0; i < count; i++) {
            SeriesWorkGridView v = (SeriesWorkGridView) getView(i, null, null);
            v.measure(wSpec, hSpec);
        }
    }
}
