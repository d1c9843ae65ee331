/*
 * Drawer entry that opens the My Books screen through MyBooksActivity's own intent factory.
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.MyBooksActivity;

public final class MyBooksDrawerItem extends DrawerItem {

  @Override
  public Intent createIntent(Context context) {
    // The intent carries the my books selection, so that screen highlights this item.
    return MyBooksActivity.createIntent(context);
  }

}
