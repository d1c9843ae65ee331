/*
 * Row showing an icon and a text label taken from resource ids; the child views are looked up on
 * the first bind and reused after that.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.views.TextView;

public class FeatureItemView extends LinearLayout {

  private ImageView imageView;

  private TextView label;

  public FeatureItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * textId is resolved through getString, so it must be a valid string resource id.
   */
  public void bind(int textId, int iconId) {
    reset();

    if (imageView == null) {
      imageView = (ImageView) findViewById(R.id.feature_image);
      label = (TextView) findViewById(R.id.feature_text);
    }
    imageView.setImageResource(iconId);
    label.setText(getResources().getString(textId));
  }

  /**
   * Does nothing; bind calls it before applying new resources.
   */
  public void reset() {  }

}
