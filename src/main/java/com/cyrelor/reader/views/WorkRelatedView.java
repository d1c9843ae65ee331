/*
 * Lists a work's related works as bordered cover thumbnails in three equal columns and opens the
 * matching screen when one is tapped. bind clears earlier covers, inflates one CoverView per
 * related work into the contents row and records it in covers. onMeasure later gives every
 * recorded cover the same exact size. A tap goes through onWorkClicked, which builds an intent
 * from the related work's type and passes it to the caller's IntentLauncher.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.CoverView;
import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WorkRelatedView extends LinearLayout {

  private static float sDensity = -1;

  private LinearLayout contents;
  private View separator;
  /**
   * The covers currently shown, kept in step with the contents row so onMeasure can size each one.
   */
  private List<CoverView> covers = new ArrayList<CoverView>();
  private Work work;
  private IntentLauncher launcher;
  
  public WorkRelatedView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    if (sDensity == -1) {
      sDensity = getResources().getDisplayMetrics().density;
    }
  }

  @TargetApi(16)
  public void bind(final Work work, final IntentLauncher launcher) {
    clear();

    if (this.contents == null) {
      this.contents = (LinearLayout) findViewById(R.id.contents);
      this.separator = findViewById(R.id.separator);
    }

    this.launcher = launcher;
    this.work = work;
    
    // A null work or related list leaves the row empty, but the stored work and launcher are still
    // replaced.
    if (work == null || work.related == null) {
      return;
    }

    final Picasso picasso = Picasso.with(getContext());
    for (final Work related : work.related) {
      // Inflated without attaching, so it gets the contents row's layout params before addView.
      final CoverView cover = (CoverView) LayoutInflater.from(getContext()).inflate(R.layout.view_cover, this.contents, false);
      cover.bind(related.cover, related.name, related.subName, picasso);
      cover.setSubnameVisible(false);
      cover.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(final View v) {
            onWorkClicked(related);
          }
        });
      cover.setPadding(1, 1, 1, 1);
      cover.setBackground(getResources().getDrawable(R.drawable.image_border));
      this.contents.addView(cover);
      this.covers.add(cover);
    }
  }

  public void clear() {
    if (this.contents != null) {
      this.contents.removeAllViews();
    }
    this.covers.clear();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final float COLUMNS = 3;

    // covers are laid out in three columns, each 4:3 high to wide
    int width = MeasureSpec.getSize(widthMeasureSpec);
    float margin = 5 * sDensity;
    // Each column is the width minus the two outer margins and two margins per gap, divided by
    // three. For example, 1080 px at density 3 gives a margin of 15 and (1080 − 30 − 60) / 3 = 330
    // wide, so 440 high.
    float newWidth = (width - (margin * 2) - (((COLUMNS - 1) * 2) * margin)) / COLUMNS;
    float newHeight = (4 * newWidth) / 3;

    if (covers != null && !covers.isEmpty()) {
      for (CoverView cover : covers) {
        cover.measure(MeasureSpec.makeMeasureSpec((int) newWidth, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY));
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  
  
  public void setSeparatorVisible(final boolean visible) {
    // bind must have found the separator before this is called.
    this.separator.setVisibility(visible ? VISIBLE : GONE);
  }

  public void onWorkClicked(Work work) {
    // Returns with no effect when either the tapped work or the bound work is null.
    if (work == null || this.work == null) {
      return;
    }
    
    final Context context = getContext();
    if (context == null) {
      return;
    }
    
    Intent intent;
    // "bio" opens nothing. Any unlisted or missing type falls through to a collection screen.
    // Analytics fire only when an intent is launched.
    switch (work.type != null ? work.type : "collection") {
      case "series":
        intent = SeriesActivity.newIntent(context, work.id);
        break;
      case "work":
        intent = WorkActivity.newIntent(context, work.id);
        break;
      case "bio":
        intent = null;
        break;
      case "collection":
      case "category":
      default:
        intent = CollectionActivity.createIntent(context, work.id, work.type);
        break;
    }
    
    if (intent != null) {
      launcher.launch(intent);
      // Records both the tapped work and the work whose page showed it.
      Analytics.getInstance().trackRelatedWorkClicked(work.id, this.work.id);
    }
  }

  /**
   * Supplied by the host to start the chosen intent.
   */
  public static interface IntentLauncher {
    void launch(Intent intent);
  }

}
