/*
 * Main browse screen showing a BrowseFragment for a collection or category. The id and type come
 * from extras, else a VIEW deep link, else the root app properties. A fresh launch with neither
 * source may start the intro activity, show onboarding over the drawer, or offer a rate-us dialog,
 * the first that applies, each gated by a preference flag. The chosen target is sent to analytics
 * and stored in Application.currentCollection for the Store drawer item. Key events go first to an
 * overlay fragment when one is set, and onFinished removes the overlay or the onboarding fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;

import com.graphicindia.reader.R;
import com.cyrelor.base.IntroCallbacks;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.BundledAssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.ui.DialogHelper;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.models.Item;

import java.util.List;

public class CollectionActivity extends DrawerActivity
        implements OnboardingFragment.OnboardingListener,
        IntroFragment.OnFinishListener {
    /**
     * When non-null it gets first pick of key events; onFinished removes it and resets the
     * requested orientation.
     */
    private IntroFragment overlayFragment = null;
    private OnboardingFragment onboardingFragment = null;

    public static Intent createIntent(
            final Context context
    ) {
        Intent collection = new Intent(context, CollectionActivity.class);

        // Opens the root collection and selects drawer item 2, as the id-and-type overload also
        // does.
        collection.putExtra("id", Application.appProperties.getRootId());
        collection.putExtra("type", Application.appProperties.getRootType());
        collection.putExtra("extra_selected_drawer_item", 2L);

        return collection;
    }

    public static Intent createIntent(
            final Context context,
            final String id,
            final String type
    ) {
        Intent collection = new Intent(context, CollectionActivity.class);

        collection.putExtra("id", id);
        collection.putExtra("type", type);
        collection.putExtra("extra_selected_drawer_item", 2L);

        return collection;
    }

    public static Intent createIntent(
            final Context context,
            final String id,
            final String type,
            final long selectedDrawerItem
    ) {
        // All three overloads store the drawer item as a long under the same key.
        Intent collection = new Intent(context, CollectionActivity.class);

        collection.putExtra("id", id);
        collection.putExtra("type", type);
        collection.putExtra("extra_selected_drawer_item", selectedDrawerItem);

        return collection;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // initDrawer stands in for super.onCreate and sets the browse layout.
        super.initDrawer(savedInstanceState, R.layout.activity_browse);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final FragmentManager fragmentManager = getFragmentManager();

        // On restore the fragment manager brings the browse fragment back by itself, so only the
        // onboarding reference and its listener need recovering.
        if (savedInstanceState != null) {
            // On restore the fragment manager brings the browse fragment back by itself, so only
            // the onboarding reference and its listener need recovering.
            onboardingFragment = (OnboardingFragment) fragmentManager.findFragmentByTag("onboarding");
            if (onboardingFragment != null) {
                onboardingFragment.setOnboardingListener(this);
            }
        } else {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            final Uri data = intent.getData();

            // These root values are kept when neither an "id" extra nor a usable deep link is
            // present.
            String collectionId = Application.appProperties.getRootId();
            String collectionType = Application.appProperties.getRootType();

            // An "id" extra wins over a deep link. Because the later checks are else-ifs, it also
            // skips intro, onboarding and rate-us, as a deep link does.
            if (intent.getStringExtra("id") != null) {
                collectionId = intent.getStringExtra("id");
                collectionType = intent.getStringExtra("type");
            } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                final List<String> segments = data.getPathSegments();
                int count = segments.size();

                // "/motion-books" keeps the default collection; otherwise the last segment is the id
                // and the host or the first segment tells a collection from a category.
                switch (count) {
                    // Example: a host starting "collection" with path "/abc" gives id "abc" and
                    // type "collection", and any other host gives "category".
                    case 1:
                        if (!"motion-books".equals(segments.get(0))) {
                            collectionId = segments.get(0);
                            collectionType = data.getHost().startsWith("collection") ?
                                    "collection" :
                                    "category";
                        }
                        break;
                    case 2:
                        // Example: "/collections/xyz" gives id "xyz" and type "collection", while
                        // "/genres/xyz" gives "category". Paths with zero or three or more
                        // segments keep the root values.
                        collectionId = segments.get(1);
                        collectionType = segments.get(0).startsWith("collection") ?
                                "collection" :
                                "category";
                        break;
                }
            } else if (isIntroReady() && !prefs.getBoolean("seen_intro", false)) {
                startIntro();
            } else if (isOnboardingRequired() && !prefs.getBoolean("seen_onboarding", false)) {
                showOnboarding();
            } else if (prefs.getBoolean("ok_to_show_rate_us", true)) {
                final Application app = (Application) getApplication();
                showRateUsDialog(app.launchCount, app.firstLaunchTime);
            }

            // A type that is neither value is not tracked.
            switch (collectionType) {
                case "category":
                    Analytics.getInstance().trackCategory(collectionId, intent);
                    break;
                case "collection":
                    Analytics.getInstance().trackCollection(collectionId, intent);
                    break;
                default:
                    break;
            }

            // the Store drawer item comes back to this collection
            Application.currentCollection = new Item();
            // Overwritten on every fresh start so the Store drawer item returns to this target.
            Application.currentCollection.id = collectionId;
            Application.currentCollection.type = collectionType;

            // Only a fresh start adds the browse fragment; a restore relies on the re-created one.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.browse, BrowseFragment.newInstance(collectionId, collectionType))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createMenu(menu, R.menu.browse, R.menu.browse_debug);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The overlay handles the key first; if it returns false, the default handling runs.
        return overlayFragment != null ? overlayFragment.handleKey(keyCode, event) || super.onKeyDown(keyCode, event)
                : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return overlayFragment != null ? overlayFragment.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
                : super.onKeyUp(keyCode, event);
    }

    @Override
    public void onFinished() {
        // The overlay, if present, is removed before onboarding is considered, so one call closes
        // at most one of them.
        if (overlayFragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(overlayFragment)
                    .commitAllowingStateLoss();
            overlayFragment = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (onboardingFragment != null) {
            hideOnboarding();
        }
    }

    private boolean isIntroReady() {
        // True only when an intro id is configured and its bundled asset reports ready; a missing
        // status counts as not ready.
        String id = Application.appProperties.getIntroId();
        if (id != null) {
            AssetProvider.LoadStatus status = BundledAssetProvider.getInstance().getStatus(id);
            if (status != null && status.isReady()) {
                return true;
            }
            Log.w("BrowseActivity", "intro work not on device or not ready");
        }
        return false;
    }

    private void startIntro() {
        startActivity(new Intent(this, IntroActivity.class));
    }

    private boolean isOnboardingRequired() {
        return Application.appProperties.getHasOnboarding();
    }

    private void showOnboarding() {
        ApiClient.preload(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The flag is stored when onboarding is shown, not when it ends, so leaving it midway does
        // not bring it back on the next launch.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("seen_onboarding", true)
                .apply();

        onboardingFragment = OnboardingFragment.newInstance();
        // Hide requests are forwarded to onHideRequested, which slides the fragment out but keeps
        // it added.
        onboardingFragment.setOnboardingListener(new OnboardingFragment.OnboardingListener() {
            @Override
            public void onHideRequested() {
                CollectionActivity.this.onHideRequested();
            }
        });
        onboardingFragment.setIntroListener(new IntroCallbacks.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                // Finishing removes the fragment entirely and shows the action bar that was hidden
                // above.
                CollectionActivity.this.hideOnboarding();

                ActionBar actionBar = CollectionActivity.this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }

            @Override
            public void onSkip() {

            }

            @Override
            public void onReset() {

            }
        });

        // Added over the whole drawer layout under the "onboarding" tag, which onCreate uses to
        // find it after a restore.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.drawer_layout, onboardingFragment, "onboarding")
                .commit();
    }

    @Override
    public void onHideRequested() {
        // Exit animation slide_down with no enter animation; hide keeps the fragment attached, and
        // it needs onboardingFragment to be set.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.animator.slide_down);
        transaction.hide(onboardingFragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideOnboarding() {
        // Unlike hiding, removal destroys the fragment's view, and the reference is cleared so
        // onFinished no longer reaches it.
        getFragmentManager()
                .beginTransaction()
                .remove(onboardingFragment)
                .commitAllowingStateLoss();
        onboardingFragment = null;
    }

    private void showRateUsDialog(int launchCount, long firstLaunchTime) {
        // 259200000 ms is three days. Example: with a first launch at time T, a third launch at T
        // plus two days shows nothing, and a fourth launch at T plus three days shows the dialog.
        if (launchCount >= 3 &&
                System.currentTimeMillis() >= (firstLaunchTime + 259200000L)) {
            // The button handlers use the application context for preferences and the store page.
            final Context context = getApplicationContext();

            String appName = Application.appProperties.getString("APP_NAME");
            if (appName == null) {
                // Used when the app properties define no "APP_NAME".
                appName = "Inkwell";
            }

            final String title = String.format(getString(R.string.rate_us_title), appName);
            final CharSequence message = getText(R.string.rate_us_message);
            final CharSequence buttonPositive = getText(R.string.rate_us_positive);
            final CharSequence buttonNegative = getText(R.string.rate_us_negative);
            final CharSequence buttonLater = getText(R.string.rate_us_later);

            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
            Dialog alertDialog = new AlertDialog.Builder(
                    wrapper)
                    .setTitle(FontManager.styleBold(title))
                    .setMessage(FontManager.styleRegular(message))
                    .setPositiveButton(FontManager.styleRegular(buttonPositive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rating and declining both clear the flag permanently.
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putBoolean("ok_to_show_rate_us", false)
                                    .apply();
                            dialog.dismiss();
                            Application.openStorePage(context);
                        }
                    })
                    .setNegativeButton(FontManager.styleRegular(buttonNegative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putBoolean("ok_to_show_rate_us", false)
                                    .apply();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(FontManager.styleRegular(buttonLater), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Later" leaves the flag set, so the dialog can return on a later
                            // qualifying launch. setCancelable(false) means only the buttons close
                            // it.
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();

            alertDialog.show();
            // Applied after show, once the dialog's layout has been built.
            DialogHelper.applyDividerColor(wrapper, alertDialog);
        }
    }
}
