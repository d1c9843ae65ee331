/*
 * Builds the shared navigation drawer for the reader screens. A subclass's onCreate calls
 * initDrawer, which sets the layout and toolbar, creates the store, my books and settings entries
 * plus an account header whose setting rows switch between sign in/sign up and sign out, and picks
 * the entry to highlight from saved state or intent extras. Between onStart and onStop the
 * activity observes the app config and the purchase account. Config updates insert the configured
 * extra entries once, and account updates refresh the header and add or remove the development
 * entry, with drawer changes posted to the UI thread.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.graphicindia.reader.R;
import com.cyrelor.base.AboutFragment;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Navigation;
import com.cyrelor.base.ui.DialogHelper;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.views.TextView;
import com.cyrelor.reader.drawer.CurrentCollectionDrawerItem;
import com.cyrelor.reader.drawer.DevelopmentDrawerItem;
import com.cyrelor.reader.drawer.DrawerItem;
import com.cyrelor.reader.drawer.MyBooksDrawerItem;
import com.cyrelor.reader.drawer.SettingsDrawerItem;
import com.cyrelor.reader.drawer.TypedDrawerItem;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This Activity provides the navigation drawer and profile controls accessible
 * from the left navigation drawer. It also adds the extra navigation items
 * defined in the app config.
 * This Activity is extended and not meant to be instantiated.
 */
public abstract class DrawerActivity extends BaseActivity
        implements AccountHeader.OnAccountHeaderListener, Drawer.OnDrawerItemClickListener,
        Observer {

    /**
     * Built in initDrawer. onSaveInstanceState, onResume and createMenu use it without a null
     * check, so they rely on initDrawer having run first.
     */
    private Drawer drawer = null;
    private AccountHeader accountHeader = null;

    /**
     * The single header profile. refreshProfile rewrites its name, email and icon in place rather
     * than replacing it.
     */
    private IProfile profileItem = null;
    /**
     * Kept as fields so refreshProfile can remove and re-add the same row objects as the login
     * state changes.
     */
    private ProfileSettingDrawerItem signInItem = null;
    private ProfileSettingDrawerItem signUpItem = null;
    private ProfileSettingDrawerItem signOutItem = null;

    /**
     * Identifier of the drawer entry to highlight, using the drawer ids 1 my books, 2 store and 3
     * settings. It is reapplied in onResume and saved across recreation.
     */
    private long selectedDrawerItemId;
    private int textColor;
    /**
     * Guards updateNavigationItems so the configured extra entries are queued only once per
     * activity instance, even when the config observable fires again.
     */
    private AtomicBoolean extraItemsAdded = new AtomicBoolean(false);

    /**
     * Starts empty, so calling updateActionBarTitle before any setTitle shows a blank title.
     */
    private CharSequence title = "";

    /** The required-update dialog last shown, so a later start does not stack another on it. */
    private AlertDialog updateRequiredDialog;

    /**
     * Handles menu inflation, preparation and item clicks for createMenu, onPrepareOptionsMenu and
     * onOptionsItemSelected. It is protected, so subclasses can reach it.
     */
    protected final MenuHelper optionsMenuHelper = new MenuHelper();

    /**
     * Key shared by saved state and launching intents. MyBooksActivity.createIntent writes the
     * same literal string, so the two must change together.
     */
    private final String EXTRA_SELECTED_DRAWER_ITEM = "extra_selected_drawer_item";

    /**
     * Saves the drawer library's own state and the highlighted id. initDrawer reads both back, the
     * first through withSavedInstance and the second under EXTRA_SELECTED_DRAWER_ITEM.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // add the values to the bundle
        outState.putAll(drawer.saveInstanceState(outState));

        outState.putLong(EXTRA_SELECTED_DRAWER_ITEM, selectedDrawerItemId);
        super.onSaveInstanceState(outState);
    }

    /**
     * init the drawer
     * This is meant to only be used by classes extending this one.
     */
    public void initDrawer(Bundle savedInstanceState, int layoutId) {
        // Makes the base onCreate call on behalf of the subclass, whose own onCreate calls
        // initDrawer instead of super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. Without one, no logo is set and null is passed on
        // to withToolbar.
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo);
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // The title stays hidden until updateActionBarTitle sets a styled title and turns the
            // display back on.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Resolved once and reused for every drawer and header row, including rows added later
        // from observer callbacks.
        textColor = ContextCompat.getColor(this, R.color.drawer_text_color);

        // Drawer ids 1 to 3 are what selectedDrawerItemId holds. Config extras use 100 and up and
        // the development item uses 0, so these ranges must not overlap.
        PrimaryDrawerItem myBooksItem = new MyBooksDrawerItem()
                .withName(R.string.drawer_my_books)
                .withIcon(R.drawable.drawer_icon_my_books)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(1L);
        PrimaryDrawerItem storeItem = new CurrentCollectionDrawerItem()
                .withName(R.string.drawer_store)
                .withIcon(R.drawable.drawer_icon_store)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(2L);
        PrimaryDrawerItem settingsItem = new SettingsDrawerItem()
                .withName(R.string.drawer_settings)
                .withIcon(R.drawable.drawer_icon_settings)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(3L);

        // Create the AccountHeader
        PurchaseConfig purchaseConfig = PurchaseConfig.getInstance(getApplicationContext());
        // The header starts in the login state read here. refreshProfile repeats the same icon and
        // label choice on resume and on each account change.
        boolean signedIn = purchaseConfig.isLoggedIn();
        int iconRes = signedIn ? R.drawable.ic_user_on : R.drawable.ic_user_off;
        String userNameOrSignInSignUp = signedIn ? purchaseConfig.getUserName() : getString(R.string.sign_in_sign_up_label);
        profileItem = new ProfileDrawerItem()
                .withEmail(purchaseConfig.getEmail()).withName(userNameOrSignInSignUp).withIcon(iconRes)
                .withIdentifier(0L);
        // Ids 1 to 3 here belong to the account header's list, separate from the drawer ids, and
        // are what onProfileChanged switches on.
        signInItem = new ProfileSettingDrawerItem()
                .withName(getString(R.string.sign_in_label)).withIcon(R.drawable.add_user)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(1L);
        signUpItem = new ProfileSettingDrawerItem()
                .withName(getString(R.string.sign_up_label)).withIcon(R.drawable.add_user)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(2L);
        signOutItem = new ProfileSettingDrawerItem()
                .withName(getString(R.string.sign_out_label)).withIcon(R.drawable.user_icon_remove)
                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                .withIdentifier(3L);
        // Single-profile selection lets the header's list with the setting rows open even though
        // only one profile exists, and the drawer stays open after a row in that list is clicked.
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .addProfiles(profileItem)
                .withSelectionListEnabledForSingleProfile(true)
                .withNameTypeface(FontManager.regularTypeface)
                .withEmailTypeface(FontManager.regularTypeface)
                .withHeaderBackground(R.color.drawer_header_background)
                .withCloseDrawerOnProfileListClick(false)
                .withOnAccountHeaderListener(this)
                .build();

        // Create the drawer
        drawer = new DrawerBuilder()
                .withAccountHeader(accountHeader, true)
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(storeItem, myBooksItem, settingsItem)
                .withSavedInstance(savedInstanceState)
                .withOnDrawerItemClickListener(this).withStickyFooter(R.layout.view_navigation_drawer_footers)
                .build();
        // Any tap on the sticky footer opens the about dialog fragment.
        drawer.getStickyFooter().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AboutFragment().show(getFragmentManager(), "about_fragment_tag");
            }
        });

        // Applies any config loaded before the activity starts observing in onStart. If none is
        // loaded yet, a later update callback adds the items.
        updateNavigationItems(Application.configObservable);

        // A missing package only loses the version label. The exception is printed and setup
        // continues.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionView = (TextView) findViewById(R.id.version_id);
            if (versionView != null) {
                // For example, versionName "2.1" and versionCode 34 are passed to the
                // version_label format as "2.1" and "34".
                versionView.setText(getString(R.string.version_label,
                        getVersionName(pInfo), getVersionCode(pInfo)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Without saved state the launching intent's extras are used. For example, an intent from
        // MyBooksActivity.createIntent carries 1 and highlights my books.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        // active the item that was selected
        long defaultDrawerItemId = 2L;
        // Falls back to 2 (store) when there is neither saved state nor extras, or when the bundle
        // lacks the key.
        selectedDrawerItemId = savedInstanceState == null ? defaultDrawerItemId
                : savedInstanceState.getLong(EXTRA_SELECTED_DRAWER_ITEM, defaultDrawerItemId);
    }

    /**
     * Observers are registered only while started. onResume's refreshProfile picks up account
     * changes that were made while they were detached.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start. A required update is never cleared here, so its dialog returns each
        // time the activity starts, unless it is still shown.
        showUpdateDialog(this);

        // listen to any changes to the configuration
        Application.configObservable.addObserver(this);
        // listen to account changes
        PurchaseConfig.getInstance(this).addObserver(this);
    }

    /**
     * Must stay paired with the registrations in onStart, removing the same observer from the same
     * two observables.
     */
    @Override
    public void onStop() {
        super.onStop();

        Application.configObservable.deleteObserver(this);
        PurchaseConfig.getInstance(this).deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshProfile(PurchaseConfig.getInstance(getApplicationContext()));
        // Passing false highlights the entry without firing onItemClick, so resuming does not
        // start the entry's activity again.
        drawer.setSelection(selectedDrawerItemId, false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the activity.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * called by observers that this activity adds for monitoring data changes
     * @param observable the observable that called update
     * @param data extra data sent with the update
     */
    @Override
    public void update(Observable observable, Object data) {
        // One callback serves both observables. instanceof picks the handler, and a source that is
        // neither is ignored.
        if (observable instanceof com.cyrelor.base.Application.ConfigObservable) {
            updateNavigationItems((com.cyrelor.base.Application.ConfigObservable) observable);
        }
        if (observable instanceof PurchaseConfig) {
            refreshProfile((PurchaseConfig) observable);
        }
    }

    /**
     * refreshes the profile item
     * @param config the account whose state is shown
     */
    private void refreshProfile(final PurchaseConfig config) {
        // These values are read on the calling thread, which for java.util.Observable is the
        // notifier's thread. The header changes are then posted with runOnUiThread.
        final boolean signedIn = config.isLoggedIn();
        final int icon = signedIn ? R.drawable.ic_user_on : R.drawable.ic_user_off;
        final String label = signedIn ? config.getUserName() : getString(R.string.sign_in_sign_up_label);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileItem.withEmail(config.getEmail());
                profileItem.withName(label);
                profileItem.withIcon(icon);
                accountHeader.updateProfile(profileItem);
                // All three setting rows are removed before the matching ones are added back, so
                // repeated refreshes never leave duplicate or stale rows.
                accountHeader.removeProfile(signOutItem);
                accountHeader.removeProfile(signInItem);
                accountHeader.removeProfile(signUpItem);
                if (!signedIn) {
                    accountHeader.addProfiles(signInItem, signUpItem);
                    accountHeader.removeProfile(signOutItem);
                } else {
                    accountHeader.addProfiles(signOutItem);
                    accountHeader.removeProfile(signInItem);
                    accountHeader.removeProfile(signUpItem);
                }
            }
        });

        // Called outside the runnable because updateDevelopmentItem posts its own UI work.
        updateDevelopmentItem(config);
    }

    /**
     * Only items of the app's DrawerItem type launch anything, and each builds its own intent.
     * Returning false leaves the drawer's usual click handling in place.
     */
    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        if (drawerItem != null) {
            // if the drawer selection is a drawer item, start that Activity
            if (drawerItem instanceof DrawerItem) {
                Intent intent = ((DrawerItem) drawerItem).createIntent(getBaseContext());
                startActivity(intent);
            }
        }

        return false;
    }

    @Override
    public boolean onProfileChanged(View view, IProfile iDrawerItem, boolean b) {
        // Ids are those given to the setting rows in initDrawer. 3 signs out, but only when logged
        // in, while 1 and 2 open AccountActivity with an extra naming sign-in or sign-up. The
        // profile itself, id 0, does nothing.
        if (iDrawerItem instanceof IDrawerItem) {
            long identifier = iDrawerItem.getIdentifier();
            // sign out
            if (identifier == 3L) {
                PurchaseConfig config = PurchaseConfig.getInstance(getApplicationContext());
                if (config.isLoggedIn()) {
                    config.signOut();
                }
            // show sign in
            } else if (identifier == 1L) {
                startActivity(new Intent(this, AccountActivity.class)
                        .putExtra("extra_account_intent", "extra_signin"));
            // show sign up
            } else if (identifier == 2L) {
                startActivity(new Intent(this, AccountActivity.class)
                        .putExtra("extra_account_intent", "extra_signup"));
            }
        }
        return false;
    }

    /**
     * Loads the extra items into the drawer that are defined in the config.
     */
    private void updateNavigationItems(final com.cyrelor.base.Application.ConfigObservable observable) {
        // if the store has been configured
        AppConfig appConfig = observable.appConfig;
        // Needs a loaded config. The flag is set only after a non-null list is queued, so a config
        // without navigation items leaves it clear and a later update can still add them.
        if (appConfig != null && !extraItemsAdded.get()) {
            // add all the items to the drawer
            Navigation navigation = appConfig.navigation;
            List<Navigation.ExtraItem> extraItems = navigation == null ? null : navigation.extraItems;
            if (extraItems != null) {
                for (int i = 0; i < extraItems.size(); i++) {
                    final Navigation.ExtraItem extraItem = extraItems.get(i);
                    // Copied into final locals for the runnable. Each item gets id 100 plus its
                    // index, so the third gets 102. Every insert goes to position 1 and the
                    // runnables run in list order, so the last list entry ends up first.
                    final int index = i;
                    // add the item on the main thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // create the item
                            PrimaryDrawerItem drawerItem = new TypedDrawerItem(
                                    extraItem.type, extraItem.id, 100L + index)
                                    .withName(extraItem.title)
                                    .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                                    .withLevel(2).withIcon(R.drawable.empty_icon);
                            drawer.addItemAtPosition(drawerItem, 1);
                        }
                    });
                }
                // Set when the runnables are queued, which can be before they have run.
                extraItemsAdded.set(true);
            }
        }
    }

    /**
     * Adds the development item (id 0) for development accounts, checking first so repeated
     * account updates do not add it twice, and removes it otherwise. Both branches post to the UI
     * thread because an observer callback can reach this method.
     */
    private void updateDevelopmentItem(PurchaseConfig config) {
        // if this is a development account, show the cms
        if (config.isDevelopment()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // add the develop item if needed
                    if (drawer.getDrawerItem(0L) == null) {
                        PrimaryDrawerItem developmentItem = new DevelopmentDrawerItem()
                                .withName(R.string.drawer_development)
                                .withIcon(R.drawable.drawer_icon_development)
                                .withTypeface(FontManager.regularTypeface).withTextColor(textColor)
                                .withIdentifier(0L);
                        drawer.addItem(developmentItem);
                    }
                }
            });
        // remove the develop item
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawer.removeItem(0L);
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence cs) {
        // Kept so updateActionBarTitle shows the same title again.
        title = cs;
        super.setTitle(cs);
    }

    /**
     * updates the custom action bar title so changes show up
     */
    public void updateActionBarTitle() {
        // update action bar title
        ActionBar actionBar = getSupportActionBar();
        // With no action bar nothing happens. Otherwise the stored title is styled with the
        // regular font and the title display turned off in initDrawer is enabled.
        if (actionBar != null) {
            actionBar.setTitle(FontManager.styleRegular(title));
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * creates the menu for the activity
     * @param menu the options menu
     * @param menuItems the initial menu items
     * @return true to display the menu
     */
    public boolean createMenu(Menu menu, int menuItems) {
        // -1 stands for no debug menu.
        return createMenu(menu, menuItems, -1);
    }

    /**
     * creates the menu for the activity
     * @param menu the options menu
     * @param menuItems the initial menu items
     * @param debugMenuId optional debug menu, which is not inflated
     * @return true to display the menu
     */
    public boolean createMenu(Menu menu, int menuItems, int debugMenuId) {
        // With the drawer open the screen's menu is not inflated and the base class handles the
        // call. With it closed, the helper inflates menuItems and the title is shown.
        boolean retVal = true;

        // if the drawer is closed
        if (!drawer.isDrawerOpen()) {
            optionsMenuHelper.inflateMenu(this, menu, menuItems, debugMenuId);
            updateActionBarTitle();
        } else {
            retVal = super.onCreateOptionsMenu(menu);
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The helper adjusts the menu on each call before the base class sees it.
        optionsMenuHelper.prepareMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance, and the base class only sees items the helper did not
        // consume.
        return optionsMenuHelper.onMenuItemSelected(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * show the required update dialog message
     */
    public void showUpdateDialog(final Activity activity) {
        // Falls back to a fixed name when the app properties lack APP_NAME. Either way the name
        // fills the message format.
        String appName = Application.appProperties.getString("APP_NAME");
        if (appName == null) {
            appName = "Cyrelor";
        }
        // A required update takes precedence over an available one. Its dialog cannot be cancelled
        // and offers only the store button.
        if (Application.updateRequired) {
            // Skips only when the stored dialog is still on screen. A dismissed one is replaced by
            // a new dialog.
            if (updateRequiredDialog != null && updateRequiredDialog.isShowing()) {
                return;
            }
            final CharSequence title = activity.getText(R.string.update_required_title);
            CharSequence message = String.format(getString(R.string.update_required_message), appName);
            final CharSequence updateNowStr = activity.getText(R.string.dialog_positive);

            // Both dialogs use the app's dialog theme through a wrapper context.
            ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(FontManager.styleBold(title))
                .setMessage(FontManager.styleRegular(message))
                .setPositiveButton(FontManager.styleRegular(updateNowStr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Because the dialog cannot be cancelled, this button is the only way to
                        // close it, and it always leads to the store page.
                        Application.openStorePage(activity);
                    }
                })
                .setCancelable(false)
                .create();
            dlg.show();
            // The divider colour is applied after show.
            DialogHelper.applyDividerColor(context, dlg);
            // Stored so the next onStart can tell whether this dialog is still showing.
            updateRequiredDialog = dlg;
        } else if (Application.updateAvailable) {
            // only show this message once
            Application.updateAvailable = false;

            // updateAvailable was cleared just above, so this optional dialog appears once until
            // that flag is set again.
            final CharSequence title = activity.getText(R.string.update_available_title);
            CharSequence message = String.format(getString(R.string.update_available_message), appName);
            final CharSequence cancelStr = activity.getText(R.string.dialog_negative);
            final CharSequence updateNowStr = activity.getText(R.string.dialog_positive);

            ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(FontManager.styleBold(title))
                .setMessage(FontManager.styleRegular(message))
                .setNegativeButton(FontManager.styleRegular(cancelStr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(FontManager.styleRegular(updateNowStr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Application.openStorePage(activity);
                    }
                })
                .setCancelable(false)
                .create();
            dlg.show();
            DialogHelper.applyDividerColor(context, dlg);
        }
    }

    private String getVersionName(PackageInfo pInfo) {
        return pInfo.versionName;
    }

    private String getVersionCode(PackageInfo pInfo) {
        // The code is turned into text for the version_label format.
        return String.valueOf(pInfo.versionCode);
    }

    /**
     * Subclasses implement onCreate and call initDrawer instead of super.onCreate. initDrawer
     * makes the base call, hence the suppressed lint check.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected abstract void onCreate(Bundle savedInstanceState);
}
