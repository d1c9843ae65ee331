/*
 * Base for drawer entries: each subclass builds the Intent its entry launches from a given
 * Context.
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public abstract class DrawerItem extends PrimaryDrawerItem {
  public abstract Intent createIntent(Context context);
}
