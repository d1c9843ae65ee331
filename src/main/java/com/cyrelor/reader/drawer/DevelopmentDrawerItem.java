/*
 * Drawer entry that always opens the collection screen for the fixed id "development" with type
 * "collection".
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.CollectionActivity;

public class DevelopmentDrawerItem extends DrawerItem {

  @Override
  public Intent createIntent(Context context) {
    return CollectionActivity.createIntent(context, "development", "collection");
  }

}
