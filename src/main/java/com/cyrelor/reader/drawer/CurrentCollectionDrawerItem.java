/*
 * Drawer entry that opens the collection screen for whatever Application.currentCollection holds
 * when the intent is built, passing its id and type.
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.Application;
import com.cyrelor.reader.CollectionActivity;

public final class CurrentCollectionDrawerItem extends DrawerItem {

  @Override
  public Intent createIntent(Context context) {
    return CollectionActivity.createIntent(context, Application.currentCollection.id, Application.currentCollection.type);
  }

}
