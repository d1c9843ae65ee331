/*
 * Cover tile showing an image and a name/subname text area. bind supplies the cover URLs, texts
 * and Picasso instance and grabs the child views and layout params; each later measure pass copies
 * the spec sizes into those params, then picks the URL whose size best fits the measured width and
 * loads it into the image. Before the first bind, measuring is plain FrameLayout measuring and the
 * visibility and scale setters do nothing.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class CoverView extends FrameLayout {

    /**
     * Passed to ClosestSizeResolver together with the width when choosing a cover URL.
     */
    private float aspectRatio = 0.75f;

    private ImageView imageView;
    private LinearLayout textArea;
    private TextView nameView;
    private TextView subnameView;

    private Picasso picasso;

    private Map<String, String> coverUrls;

    private LinearLayout.LayoutParams layoutParams;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(final Map<String, String> covers,
                     final String name,
                     final String subname,
                     final Picasso picasso) {

        // Child lookups happen only once; imageView doubles as the marker that this has run.
        if (imageView == null) { // on first run only

            imageView = (ImageView) findViewById(AppResources.Ids.cover_image_view);
            textArea = (LinearLayout) findViewById(AppResources.Ids.text_area);
            nameView = (TextView) findViewById(AppResources.Ids.cover_name);
            subnameView = (TextView) findViewById(AppResources.Ids.cover_subname);
            layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
        }

        this.picasso = picasso;

        // A null map keeps the previously bound URLs.
        if (covers != null) coverUrls = covers;

        if (name != null && !name.isEmpty()) {
            nameView.setText(name);
            // An empty or missing subname repeats the name; a null or empty name leaves both texts
            // as they were.
            subnameView.setText((subname == null || subname.isEmpty()) ? name : subname);
        }
    }

    public void setCoverScaleType(ImageView.ScaleType scaleType) {

        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (layoutParams == null) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Copies the offered spec sizes into the layout params and reapplies them before
            // measuring.
            layoutParams.width = width;
            layoutParams.height = height;

            setLayoutParams(layoutParams);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // resolve the cover to load
            if (coverUrls != null && picasso != null) {
                // Runs on every measure pass, so the chosen URL follows width changes and Picasso
                // is asked to load again each time.
                final String coverUrl = ClosestSizeResolver.resolveClosest(coverUrls, aspectRatio, width);

                if (coverUrl != null && imageView != null) {
                    picasso.load(coverUrl).into(imageView);

                } else {
                    Log.e("CoverView", "url or cover is null ");
                }
            }
        }
    }

    // showing or hiding the subname / text area?

    public void setTextAreaVisible(boolean visible) {

        if (textArea != null) {
            textArea.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    public void setSubnameVisible(boolean visible) {

        if (subnameView != null) {
            subnameView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
