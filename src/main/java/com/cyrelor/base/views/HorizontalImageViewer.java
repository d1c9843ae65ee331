/*
 * Horizontally scrolling strip of cover images, one CoverView per map in an ImageMapList.
 * setImages inflates each cover, tags it with its index and records its aspect ratio from the
 * map's first key; onMeasure reads those lists by tag to size covers either to the viewer's own
 * specs (one row) or to a column grid with 5dp margins (several rows). clearImages empties the
 * container and both lists together, keeping tags and ratio indices aligned.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HorizontalImageViewer extends FrameLayout {

    /**
     * Display density, read by the first instance and shared by all later ones.
     */
    private static float density = -1;

    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    private List<CoverView> covers = new ArrayList<>();
    private List<Float> aspectRatios = new ArrayList<>();

    private int rowCount = 1;

    private HorizontalScrollView scrollView;
    private LinearLayout container;

    public HorizontalImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1f) {
            density = getResources().getDisplayMetrics().density;
        }

        scrollView = new HorizontalScrollView(context, attrs);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Covers are added to this horizontal LinearLayout inside the scroll view, not to the
        // viewer itself.
        container = new LinearLayout(context, attrs);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.HORIZONTAL);

        scrollView.addView(container);

        addView(scrollView);
    }

    public void setImages(final ImageMapList images, int rowCount, final ItemClickListener listener) {

        clearImages();

        this.rowCount = rowCount;

        if (images == null || images.images == null || images.images.isEmpty()) return;

        final Picasso picasso = Picasso.with(getContext());

        final int defaultHeight = (int) getResources().getDimension(AppResources.DimenRes.work_cover_height);
        // 5dp in pixels; e.g. density 2 gives 10.
        final int margin = (int) (5 * density);

        int tag = 0;

        for (final Map<String, String> imageMap : images.images) {
            
            // The first key of each map is read as a WIDTHxHEIGHT ratio; a null or empty map gives
            // 0.
            final float aspectRatio = parseRatio(firstKey(imageMap));

            final CoverView coverView = (CoverView) inflate(getContext(), AppResources.LayoutRes.view_cover, null);

            // Starting size is the dimension-resource height with a width scaled by the ratio,
            // e.g. height 300 and ratio 1.5 give 450 by 300.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (defaultHeight * aspectRatio), defaultHeight);

            if (rowCount > 1) {
                layoutParams.setMargins(margin, margin, margin, margin);
            }

            coverView.setLayoutParams(layoutParams);
            coverView.setPadding(1, 1, 1, 1);
            coverView.setBackgroundResource(AppResources.DrawableIds.image_border);
            coverView.setTag(tag);

            // tag is used for listener
            coverView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener != null) {

                        // The tag is the cover's index in images.images, passed to the listener as
                        // the item index.
                        final int viewTag = (Integer) v.getTag();

                        listener.onItemClick(viewTag);
                    }
                }
            });

            // Names are null, so bind leaves the cover's texts untouched; the text area is hidden
            // anyway.
            coverView.bind(imageMap, null, null, picasso);
            coverView.setTextAreaVisible(false);

            if (rowCount == 1) {
                coverView.setCoverScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            container.addView(coverView);

            covers.add(coverView);
            aspectRatios.add(aspectRatio);

            tag++;
        }
    }

    public void clearImages() {

        if (container != null) {
            container.removeAllViews();
        }

        // tags restart at 0, so the cached views and ratios must go as well
        covers.clear();
        aspectRatios.clear();
    }

    private String firstKey(Map<String, String> map) {

        String key = null;
        if (map != null) {

            for (String k : map.keySet()) {
                key = k;
                break;
            }
        }

        return key;
    }

    private float parseRatio(String aspectRatio) {

        float ratio = 0f;

        if (aspectRatio != null) {
            String[] ratios = aspectRatio.split("x");
            // Splits on x and divides width by height, e.g. 4x3 gives 1.333.
            ratio = Float.parseFloat(ratios[0]) / Float.parseFloat(ratios[1]);
        }

        return ratio;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is applied to the inner container rather than the viewer.
        container.setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final float margin = 5 * density;

        if (rowCount > 1) { // we have multiple rows

            // Leaves an outer margin on both sides plus two margins per gap between columns; e.g.
            // width 1000, margin 10 and 3 rows give 1000 - 20 - 40 = 940, so colWidth is about
            // 313.3.
            float baseWidth = (width - margin * 2) - (((rowCount - 1) * margin * 2));

            float colWidth = baseWidth / rowCount;

            if (covers != null && !covers.isEmpty()) {

                for (CoverView coverView : covers) {

                    int position = (Integer) coverView.getTag();
                    float aspectRatio = aspectRatios.get(position);

                    float w;
                    float h;

                    // Landscape covers span two columns plus one margin and take their height from
                    // the ratio (ratio 1.5: about 636.7 wide, 424.4 tall); others keep one column
                    // width and grow taller (ratio 0.75: about 417.8 tall).
                    if (aspectRatio > 1f) {
                        w = colWidth * 2 + margin;
                        h = w / aspectRatio;

                    } else {
                        h = colWidth / aspectRatio;
                        w = colWidth;
                    }

                    coverView.measure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
                }
            }

        } else { // we have one row

            if (covers != null && !covers.isEmpty()) {

                for (CoverView coverView : covers) {
                    // With one row every cover gets the viewer's own measure specs.
                    coverView.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
