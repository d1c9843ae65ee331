/*
 * Shows the features of a work as a three-column grid of icon-and-title cells. bind clears the
 * view and builds an ExpandableHeightGridView with a FeatureAdapter. The adapter maps each grid
 * position to the features the work has, in a fixed order, and inflates one cell per feature, kept
 * for reuse. Spacing is 7dp, converted with a density read once by the first constructor.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.net.models.Features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFeatureView extends LinearLayout {

    private static float density = -1.0f;

    private ExpandableHeightGridView gridView;

    public WorkFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1.0f) {
            Resources res = getResources();
            density = res.getDisplayMetrics().density;
        }
    }

    public void bind(Features features) {

        clear();

        // clear() has just set gridView to null, so this branch runs on every bind and the grid
        // and adapter are rebuilt for each Features value.
        if (gridView == null) {

            Context context = getContext();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            gridView = new ExpandableHeightGridView(context);
            gridView.setLayoutParams(params);
            gridView.setGravity(Gravity.START);
            gridView.setScrollContainer(false);
            gridView.setNumColumns(3);
            gridView.setExpanded(true);
            // 7dp in pixels, for example 14px at density 2.0.
            gridView.setVerticalSpacing((int) (7 * density));
            gridView.setHorizontalSpacing((int) (7 * density));

            FeatureAdapter adapter = new FeatureAdapter(context, features, this);
            gridView.setAdapter(adapter);

            addView(gridView);
        }
    }

    public void clear() {
        removeAllViews();
        gridView = null;
    }

    public class FeatureAdapter extends BaseAdapter {

        private final Context context;
        private final Features features;
        private WorkFeatureView owner;

        private Map<Integer, FeatureItemView> itemViews = new HashMap<>();
        /**
         * titleResIds and iconResIds are parallel lists: index i in both, and in the feature
         * array, must mean the same feature.
         */
        private List<Integer> titleResIds = new ArrayList<>();
        private List<Integer> iconResIds = new ArrayList<>();

        public FeatureAdapter(Context context, Features features, WorkFeatureView owner) {

            this.context = context;
            this.features = features;
            this.owner = owner;

            titleResIds.add(R.string.feature_motion);
            titleResIds.add(R.string.feature_pano);
            titleResIds.add(R.string.feature_parallax);
            titleResIds.add(R.string.feature_sound);
            titleResIds.add(R.string.feature_spread);

            iconResIds.add(R.drawable.feature_motion);
            iconResIds.add(R.drawable.feature_pano);
            iconResIds.add(R.drawable.feature_parallax);
            iconResIds.add(R.drawable.feature_sound);
            iconResIds.add(R.drawable.feature_spread);
        }

        @Override
        public int getCount() {
            // The count comes from Features. getView, however, finds positions among the true
            // flags in the first five entries of the feature array, and positions past those flags
            // get a blank View.
            return this.features.numberOfFeatures();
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

            // The position counts only the features this work has
            int mappedPos = 0;
            boolean[] featArr = this.features.getFeatureArray();
            int size = titleResIds.size();

            // Example: with flags [true, false, true, false, true] and position 1, index 1 is
            // skipped and index 2, the second true flag, gives the parallax cell.
            for (int idx = 0; idx < size; idx++) {
                if (featArr[idx]) {
                    if (mappedPos == position) {
                        return obtainItemView(idx, titleResIds.get(idx), iconResIds.get(idx));
                    }
                    mappedPos += 1;
                }
            }

            return new View(context);
        }

        private FeatureItemView obtainItemView(int index, int titleResId, int iconResId) {

            FeatureItemView itemView = null;

            // convertView is not used; views come from itemViews, keyed by feature index.
            if (!itemViews.containsKey(index)) {
                // Inflating against owner with attachToRoot false resolves the layout's attributes
                // without adding the view. The params are then replaced with AbsListView ones,
                // which the grid's children need.
                itemView = (FeatureItemView) LayoutInflater.from(context).inflate(R.layout.view_feature_item, owner, false);
                itemView.bind(titleResId, iconResId);
                itemView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
                // Cells stay cached per index for this adapter's life, so each one is inflated and
                // bound once.
                itemViews.put(index, itemView);
            } else {
                itemView = itemViews.get(index);
            }

            return itemView;
        }
    }
}
