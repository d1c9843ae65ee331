/*
 * Shows a series' cover, name, subtitle and description, with the cover spanning two of three
 * columns. bind finds the child views once, fills in the text, loads the cover and registers a
 * one-shot layout listener that fits the description's height beside the cover. onMeasure resizes
 * the cover on each pass from the width it is given, so bind must have set the layout params
 * before the first measure.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

public class WorkSeriesView extends LinearLayout {

  /**
   * Read on first construction together with the density; -1 means it has not been read yet.
   */
  private static int coverWidth = -1;
  private static float sDensity = -1;

  private ImageView cover;
  private TextView name;
  private TextView subName;
  private TextView description;
  private View separator;
  private LinearLayout.LayoutParams descriptionLayoutParams;
  private LinearLayout.LayoutParams coverLayoutParams;
  
  public WorkSeriesView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    if (coverWidth == -1) {
      Resources resources = getResources();
      coverWidth = resources.getDimensionPixelSize(R.dimen.work_cover_width);
      sDensity = resources.getDisplayMetrics().density;
    }
  }
  
  @TargetApi(16)
  public void bind(final Series series) {
    clear();

    if (this.cover == null) {
      this.cover = (ImageView) findViewById(R.id.cover);
      this.name = (TextView) findViewById(R.id.name);
      this.subName = (TextView) findViewById(R.id.subname);
      this.description = (TextView) findViewById(R.id.description);
      this.separator = findViewById(R.id.separator);
    }
    
    // Layout params are read again on every bind, unlike the views, which are found only once.
    this.coverLayoutParams = (LayoutParams) this.cover.getLayoutParams();
    this.descriptionLayoutParams = (LayoutParams) this.description.getLayoutParams();
    this.cover.setContentDescription(series.fullName);

    loadCover(series);
    this.name.setText(series.name);
    this.subName.setText(series.subName);
    this.description.setText(series.description);
    
    this.description.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // The description fills the space from under the subtitle down to the cover's bottom,
            // less its own top margin. For example, a cover bottom of 380, a subtitle bottom of
            // 100 and a margin of 20 leave 260.
            int height = cover.getBottom() - subName.getBottom();
            height -= descriptionLayoutParams.topMargin;
            description.setHeight(height);
            description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        });
  }

  public void clear() {
  }

  public void loadCover(Series series) {
    if (series.cover != null) {
      ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
      // Picks the cover image closest to 16:9 at the second column's width.
      String imageUrl = ClosestSizeResolver.resolveClosest(series.cover, 16.0/9.0, layout.column2Width);
      Picasso.with(getContext())
          .load(imageUrl)
          .into(cover);
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);

    final float COLUMNS = 3;
    
    // the cover spans two of three columns at 16:9
    float margin = 5 * sDensity;
    float newWidth = (width - (margin * 2) - ((COLUMNS - 1) * 2 * margin)) / COLUMNS;
    // Two columns plus the one gap margin between them. For example, 1080 px at density 3 gives
    // (990 / 3) × 2 + 15 = 675 wide and 675 × 9 / 16 ≈ 379 high.
    newWidth = (newWidth * 2) + margin;
    float newHeight = (9 * newWidth) / 16;

    coverLayoutParams.width = (int) newWidth;
    coverLayoutParams.height = (int) newHeight;
    cover.setLayoutParams(coverLayoutParams);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setSeparatorVisible(final boolean visible) {
    this.separator.setVisibility(visible ? VISIBLE : GONE);
  }

}
