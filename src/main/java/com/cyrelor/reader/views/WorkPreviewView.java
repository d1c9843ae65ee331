/*
 * Shows a work's preview images in a horizontal viewer, with an optional separator. bind clears
 * any earlier images, finds the child views once, then hands over the preview list with 3 and the
 * click listener.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;

public class WorkPreviewView extends LinearLayout {

  private static float sDensity = -1;

  private HorizontalImageViewer viewer;
  private View separator;

  public WorkPreviewView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    if (sDensity == -1) {
      sDensity = getResources().getDisplayMetrics().density;
    }
  }

  @TargetApi(16)
  public void bind(final Work work, final HorizontalImageViewer.ItemClickListener listener) {
    // Clears the old images first so a reused view doesn't keep the previous work's previews.
    releaseViewer();

    if (this.viewer == null) {
      this.viewer = (HorizontalImageViewer) findViewById(R.id.image_viewer);
      this.separator = findViewById(R.id.separator);
    }

    this.viewer.setImages(work.getPreviewImagesAsImageMapList(), 3, listener);
  }

  public void releaseViewer() {
    if (this.viewer != null) {
      this.viewer.clearImages();
    }
  }

  /**
   * Does nothing until bind has found the separator.
   */
  public void setSeparatorVisible(final boolean visible) {
    if (this.separator != null) {
      this.separator.setVisibility(visible ? VISIBLE : GONE);
    }
  }

}
