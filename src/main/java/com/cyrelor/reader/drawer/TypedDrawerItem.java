/*
 * Drawer entry that picks its destination screen from a type string. Collections and categories
 * open the collection screen with the category id, and series and works open their own screens.
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;

public final class TypedDrawerItem extends DrawerItem {

  private final String itemId;

  private final String type;

  private final long categoryId;

  public TypedDrawerItem(final String type, final String itemId, final long categoryId) {
    this.type = type;
    this.itemId = itemId;
    this.categoryId = categoryId;

    // The category id doubles as the drawer identifier, so entries with the same categoryId share
    // an identifier.
    withIdentifier(this.categoryId);
  }

  @Override
  public Intent createIntent(Context context) {

    Intent intent = null;
    // Types other than the four listed leave the intent null, so callers must handle a missing
    // intent.
    switch (type) {
      case "collection":
      case "category":
        intent = CollectionActivity.createIntent(context, itemId, type, categoryId);
        break;
      case "series":
        intent = SeriesActivity.newIntent(context, itemId);
        break;
      case "work":
        intent = WorkActivity.newIntent(context, itemId);
        break;
    }

    return intent;
  }
}
