/*
 * Shows the items of a CarouselSlot as swipeable image pages with a dot indicator and a name
 * overlay, and advances the page on its own. bind must be called after inflation, because it looks
 * up the child views and starts the timer. The pager adapter and overlay code read the slot and
 * listener that bind stores. A touch flag shared by the touch listener and the timer pauses
 * auto-advance while the user holds the pager. Detaching from the window removes pending timer
 * posts.
 */
package com.cyrelor.reader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.SlotAdapter;
import com.squareup.picasso.Picasso;

import java.util.concurrent.atomic.AtomicBoolean;

import me.relex.circleindicator.CircleIndicator;

public class CarouselView extends FrameLayout {

  private CarouselSlot slot;

  private CircleIndicator indicator;

  private Handler handler;

  private SlotAdapter.OnItemClickListener listener;

  private View overlay;

  private View overlayBar;

  /**
   * Set while a finger is on the pager; the auto-scroll runnable skips its step while it is true.
   */
  private AtomicBoolean touching = new AtomicBoolean(false);

  private TextView nameView;
  private TextView subNameView;

  public CarouselView(Context context) {
    super(context);
  }

  public CarouselView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bind(final CarouselSlot slot, SlotAdapter.OnItemClickListener listener) {
    this.slot = slot;
    this.listener = listener;
    // The Handler is tied to the looper of the thread calling bind, and auto-scroll runs there.
    handler = new Handler();

    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    overlay = findViewById(R.id.overlay);
    nameView = (TextView) findViewById(R.id.name);
    subNameView = (TextView) findViewById(R.id.subName);
    overlayBar = findViewById(R.id.overlayBar);

    pager.setAdapter(new CarouselPagerAdapter());
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Refreshes the name overlay for the item at the newly selected position.
        setUpOverlay(slot.items.get(position));
      }
    });

    indicator = (CircleIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(pager);

    // Advances to the next page every four seconds unless the user is touching the pager.
    final Runnable autoScroll = new Runnable() {
      @Override
      public void run() {
        if (!touching.get()) {
          int current = pager.getCurrentItem();
          int count = pager.getAdapter().getCount();

          // Wraps to the first page after the last: with 3 pages, position 2 becomes 3, equals the
          // count, and the pager returns to 0.
          current++;
          if (current == count) {
            pager.setCurrentItem(0, true);
          } else {
            pager.setCurrentItem(current, true);
          }
        }

        // The runnable reposts itself on every run, including while touching, so auto-scroll
        // resumes once the finger lifts without a new bind.
        handler.postDelayed(this, 4 * 1000);
      }
    };
    // The first run is posted without delay, so the pager moves one page as soon as that message
    // is handled.
    handler.post(autoScroll);

    pager.setOnTouchListener(new OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves the swipe to the pager.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            touching.set(true);
            break;
          case MotionEvent.ACTION_MOVE:
            touching.set(true);
            break;
          // Lifting or a cancelled gesture lets the next timer step advance again.
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            touching.set(false);
            break;
        }

        return false;
      }
    });

  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (handler != null) {
      // Passing null removes every pending callback and message on this Handler, which ends the
      // auto-scroll loop.
      handler.removeCallbacksAndMessages(null);
    }
  }

  private void setUpOverlay(Item item) {
    // A null or empty name or sub-name leaves the previous text in place rather than clearing it.
    if (item.name != null && !item.name.isEmpty()) {
      nameView.setText(item.name);
    }
    if (item.subName != null && !item.subName.isEmpty()) {
      subNameView.setText(item.subName);
    }
    // An overlay setting of "none" hides the overlay, drops the bar background and centers the
    // indicator on its own circular background.
    if (slot.overlay != null && slot.overlay.equals("none")) {
      overlay.setVisibility(GONE);
      overlayBar.setBackground(null);
      FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      indicator.setLayoutParams(indicatorParams);
      indicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_indicator_bg, null));
    }
  }

  public class CarouselPagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

      Context context = getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      final Item item = slot.items.get(position);

      ImageView view = (ImageView) inflater.inflate(R.layout.view_carousel_page, container, false);
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The click reports the page position; the middle argument is always 0.
          listener.onItemClick(item, 0, position);
        }
      });

      String url = ClosestSizeResolver.resolve(item.cover, 1.0f / slot.ratio, slot.width);
      Picasso.with(context).load(url)
      .fit().centerCrop()
      .into(view);

      container.addView(view);

      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return slot.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are the ImageViews returned by instantiateItem, so an identity comparison matches
      // them.
      return view == object;
    }
  }

}
