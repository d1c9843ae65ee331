package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;

/**
 * Inflates, prepares and handles option menus for an activity, and keeps a reference to the last
 * menu it saw.
 */
public class MenuHelper {

    /**
     * An accessor to help subclasses support easier manipulation of the appropriate menu
     */
    public Menu menu;

    /**
     * Method to inflate a menu.
     *
     * @param activity The Activity containing the appropriate menu to use
     * @param menu The menu that needs to be inflated
     * @param menuId The id of the menu resource to inflate
     * @param debugMenuId The debug menu, not used
     * @return True if something was inflated, false otherwise
     */
    public boolean inflateMenu(Activity activity, Menu menu, int menuId, int debugMenuId) {
        // debugMenuId plays no part in inflation.
        activity.getMenuInflater().inflate(menuId, menu);

        this.menu=menu;
        return true; // yes, something was inflated
    }

    public static void setMenuItemTitle(MenuItem menuItem, CharSequence title) {
        // update this menu item's title based on the style we have determined
        menuItem.setTitle(FontManager.styleRegular(title));
        // the condensed title keeps the plain text
        menuItem.setTitleCondensed(title.toString());
    }

    /**
     * Prepares the menu: removes the share action on TV and styles the item titles
     *
     * @param activity The Activity containing the appropriate menu to prepare
     * @param menu The menu that needs to be prepared
     */
    public void prepareMenu(Activity activity, Menu menu) {
        // save our menu
        this.menu=menu;

        // the share action is not displayed on TV
        if (Application.deviceType==com.cyrelor.base.Application.DeviceType.TV) {
            // The item is removed before the loop, so the count below already excludes it.
            menu.removeItem(R.id.action_share);
        }

        // The count is read once, so the loop must not add or remove items.
        final int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem menuItem = menu.getItem(i);
            // if the menu item isn't already an instance of SpannableString, we should
            // apply it as so
            CharSequence title=menuItem.getTitle();
            // Titles that are already a SpannableString keep their spans. A null title would fail
            // at toString in setMenuItemTitle.
            if(!(title instanceof SpannableString)) {
                setMenuItemTitle(menuItem, title);
            }

        }
    }

    /**
     * Called whenever a menu item is selected for this mode.
     *
     * @param activity The Activity containing the Fragment in question
     * @param menuItem The MenuItem that was selected (as a result of a user interaction)
     * @return <tt>true</tt> if this action was handled, <tt>false</tt> otherwise
     */
    public boolean onMenuItemSelected(Activity activity, MenuItem menuItem) {
        boolean result=true;

        switch (menuItem.getItemId()) {
            // Both switch actions are reported as handled without doing anything here.
            case R.id.action_switch_line:
            case R.id.action_switch_size:
                break;

            case R.id.action_search:
                activity.startActivity(SearchActivity.createIntent(activity));
                Analytics.getInstance().trackSearch();
                // the search action is still reported as not handled
                result=false;
                break;

            // Unknown items return false so other handlers can process them.
            default:
                result=false;
                break;
        }

        return result;
    }
}
