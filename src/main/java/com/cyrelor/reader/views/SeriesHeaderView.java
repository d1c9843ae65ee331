/*
 * Shows a series header made of a name, a sub-name and a cover. bindSeries looks up the child
 * views once, fills in the two texts and hands the cover to Picasso. The cover URL is the one
 * ClosestSizeResolver picks for the three-column width of ImageLayoutManager's layout. onMeasure
 * resizes the cover on every pass to a 16:9 box spanning the view's width less 5dp on each side.
 * It does this through the layout params that bindSeries stores, so a bind is expected before
 * measuring.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

public class SeriesHeaderView extends LinearLayout {

    /**
     * Read once by the first constructor and shared by every instance, with -1 marking it as
     * unset; coverWidth is filled at the same time.
     */
    private static float density = -1.0f;
    private static int coverWidth = -1;

    private ImageView coverView;
    private TextView nameView;
    private TextView subNameView;

    private LayoutParams coverParams;

    public SeriesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        if (density == -1.0f) {
            density = res.getDisplayMetrics().density;
            coverWidth = res.getDimensionPixelSize(R.dimen.work_cover_width);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    public void bindSeries(Series series) {

        reset();

        // The child lookups run only on the first bind, and later binds reuse them.
        if (coverView == null) {
            coverView = (ImageView) findViewById(R.id.cover);
            nameView = (TextView) findViewById(R.id.name);
            subNameView = (TextView) findViewById(R.id.subname);
        }

        coverParams = (LayoutParams) coverView.getLayoutParams();

        nameView.setText(series.name);
        subNameView.setText(series.subName);

        loadCover(series);
    }

    public void reset() {

    }

    public void loadCover(Series series) {
        if (series.cover != null) {
            ImageLayoutManager manager = ImageLayoutManager.getInstance();
            ImageLayoutManager.Layout layout = manager.getLayout(getResources());
            // 16:9 is the ratio that onMeasure gives the cover; the URL is the cover size
            // closest to the three-column width.
            String url = ClosestSizeResolver.resolveClosest(series.cover, 16.0 / 9.0, layout.column3Width);
            Picasso.with(getContext()).load(url).into(coverView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example with density 2.0 and a 1080px width spec: 1080 - 20 = 1060px wide, and 1060 * 9
        // / 16 = 596.25, cut to 596px high.
        float width = MeasureSpec.getSize(widthMeasureSpec);
        width = width - (2 * density * 5.0f);

        // 16:9 cover spanning the width minus a 5dp margin on each side
        coverParams.width = (int) width;
        coverParams.height = (int) (width * 9.0f / 16.0f);

        coverView.setLayoutParams(coverParams);

    }
}
