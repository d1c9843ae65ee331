/*
 * List view whose rows let their child views take focus and whose fading edges are a fixed 42
 * pixels, whichever constructor creates it.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BrowseListView extends ListView {

  public BrowseListView(Context context) {
    super(context);
    setup();
  }

  public BrowseListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public BrowseListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup();
  }

  private void setup() {
    // Lets focusable widgets inside rows receive focus instead of the row itself.
    setItemsCanFocus(true);
  }

  @Override public int getVerticalFadingEdgeLength() {
    return 42;
  }

}
