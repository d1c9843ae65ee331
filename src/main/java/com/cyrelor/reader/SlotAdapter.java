/*
 * Builds the view for one carousel slot. createCarousel assembles a CarouselView from a pager, a
 * shaded strip, a name bar and a page indicator. It wraps that view in a frame sized by the slot's
 * ratio, then binds the slot with the listener given at construction. Taps reach that listener
 * with the item, its row and its index.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.views.CarouselView;
import com.graphicindia.reader.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Builds a carousel row ({@link LoadResults.Row} holding one CarouselSlot) and reports the taps
 * on its pages.
 */
public class SlotAdapter {

    public interface OnItemClickListener {
        void onItemClick(Item item, int row, int index);
    }

    private final Context context;
    private final OnItemClickListener listener;

    public SlotAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The carousel's children are built here, under the ids CarouselView looks up.
     */
    public View createCarousel(CarouselSlot slot) {
        RatioFrame frame = new RatioFrame(context, slot.ratio);
        CarouselView carousel = new CarouselView(context);

        ViewPager pager = new ViewPager(context);
        pager.setId(R.id.pager);
        // Children are added bottom to top: the pager, then the shade, the text bar and the
        // indicator, each drawn over the ones before it.
        carousel.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View overlay = new View(context);
        overlay.setId(R.id.overlay);
        overlay.setBackgroundColor(0x66000000);
        carousel.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(64), Gravity.BOTTOM));

        LinearLayout overlayBar = new LinearLayout(context);
        overlayBar.setId(R.id.overlayBar);
        overlayBar.setOrientation(LinearLayout.VERTICAL);
        overlayBar.setPadding(dp(12), dp(6), dp(12), dp(6));
        TextView name = new TextView(context);
        name.setId(R.id.name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(16);
        overlayBar.addView(name);
        TextView subName = new TextView(context);
        subName.setId(R.id.subName);
        subName.setTextColor(Color.WHITE);
        overlayBar.addView(subName);
        carousel.addView(overlayBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        CircleIndicator indicator = new CircleIndicator(context);
        indicator.setId(R.id.indicator);
        carousel.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(24), Gravity.BOTTOM | Gravity.END));

        frame.addView(carousel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Bound only after every child is in place, because the carousel finds them by id.
        carousel.bind(slot, listener);
        return frame;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: 64 dp at density 2.75 gives 176 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A frame whose height is its width times the slot's ratio.
     */
    private static class RatioFrame extends FrameLayout {
        private final float ratio;

        RatioFrame(Context context, float ratio) {
            super(context);
            this.ratio = ratio;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 1080 at ratio 0.5 gives a height of 540. Both sizes are then forced as
            // EXACTLY, so the children measure to that box whatever height the parent offered.
            int height = Math.round(width * ratio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
