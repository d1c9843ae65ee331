/*
 * Drawer entry whose intent, built by SettingsActivity.newIntent, opens the settings screen.
 */
package com.cyrelor.reader.drawer;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.SettingsActivity;

public final class SettingsDrawerItem extends DrawerItem {

  @Override
  public Intent createIntent(Context context) {
    return SettingsActivity.newIntent(context);
  }

}
