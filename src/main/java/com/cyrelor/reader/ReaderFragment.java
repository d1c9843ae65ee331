/*
 * Extends the scrubbing player into the reading screen with end-page handling, sharing and the
 * reader options menu. The host supplies the end page. A touch collapses an expanded end page,
 * isBlocked expands one that is not expanded, and onPageDataLoaded collapses or hides it depending
 * on whether the page is current. onCreateOptionsMenu fetches the share provider, and applyWork
 * builds the share intent only once that provider exists. The hint is shown on the first view
 * creation after the "seen_hint" preference is set.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicindia.reader.R;
import com.cyrelor.base.ScrubberPlayerFragment;
import com.cyrelor.base.bundle.ReaderState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * fragment for reading a work
 */
public final class ReaderFragment extends ScrubberPlayerFragment {

    /**
     * interface defining host activity requirements
     */
    public interface ReaderHost {
        /**
         * Called from onPageDataLoaded on the current page when the work has a next or related
         * work and there is no end page.
         */
        void onWorkReady(Work work);

        /**
         * single end page supporting next work / related works
         */
        EndPageFragment getEndPage();
    }

    /**
     * Handles the reader and debug menus in three steps: inflating, preparing and handling
     * selections it recognises.
     */
    private final MenuHelper optionsMenuHelper = new MenuHelper();
    /**
     * The frame rate view that the show-fps debug item toggles.
     */
    private View fpsView;
    /**
     * Set through setHost. handleTouch and isBlocked treat a null host as having no end page.
     */
    private ReaderHost host;

    private ShareActionProvider shareProvider;
    /**
     * Stays null until applyWork builds it. createShareIntent returns it as it stands.
     */
    private Intent shareIntent = null;

    /**
     * The keys are the ones PlayerFragment reads its arguments under. Whether an end page shows is
     * up to the host's {@link ReaderHost#getEndPage()}.
     */
    public static ReaderFragment newInstance(String workId, String pageId, boolean rightToLeft,
                                             boolean motionBook) {
        final ReaderFragment fragment = new ReaderFragment();
        final Bundle args = new Bundle();

        // These keys must match the ones the superclass reads from its arguments.
        args.putString("workId", workId);
        args.putString("pageId", pageId);
        args.putBoolean("rightToLeft", rightToLeft);
        args.putBoolean("arg_motion_book", motionBook);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        fpsView = view.findViewById(R.id.fps);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is written before the hint is shown, so later view creations skip the hint.
        // apply() saves it asynchronously.
        if (!prefs.getBoolean("seen_hint", false)) {
            prefs.edit().putBoolean("seen_hint", true).apply();
            showHint();
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation for analytics after the superclass has handled the
        // change.
        Analytics.getInstance().trackOrientation(newConfig.orientation);
    }

    /**
     * end page / related works support.
     * if the end page doesn't take the touch, touch handling passes to parent
     */
    @Override
    public boolean handleTouch(View view, MotionEvent event) {
        boolean result;
        EndPageFragment endPageFragment = null;

        // Without a host there is no end page, so the touch goes straight to the superclass.
        if (host != null) {
            endPageFragment = host.getEndPage();
        }

        // When the end page is expanded, a touch collapses it and is consumed. Otherwise
        // the superclass handles the touch.
        if ((endPageFragment != null) && (endPageFragment.getPageState() == EndPageFragment.STATE_EXPANDED)) {
            endPageFragment.moveToState(EndPageFragment.STATE_COLLAPSED, true);
            Analytics.getInstance().trackEndPageEntered(workData.id);
            result = true;
        } else {
            result = super.handleTouch(view, event);
        }

        return result;
    }

    /**
     * end page / related works support.
     */
    @Override
    protected boolean isBlocked() {
        boolean result = false;
        EndPageFragment endPage = null;

        // With no host or no end page, the method returns false.
        if (host != null) {
            endPage = host.getEndPage();
        }

        // Any end page not already expanded is expanded, and reading counts as blocked for
        // this call.
        if ((endPage != null) && (endPage.getPageState() != EndPageFragment.STATE_EXPANDED)) {
            // An end page that is not expanded is expanded here and the call returns true. A
            // second call sees it expanded and returns false, so reading blocks only once per
            // expansion.
            endPage.moveToState(EndPageFragment.STATE_EXPANDED, true);
            Analytics.getInstance().trackEndPageExited(workData.id);
            result = true;
        }

        return result;
    }

    @Override
    protected void applyWork(Work work) {
        super.applyWork(work);

        // Skipped when the work is null or the options menu has not yet supplied a share provider.
        if(work != null && shareProvider != null) {
            final Resources res = getResources();

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(res.getString(R.string.share_subject), work.fullName));
            String share = String.format(res.getString(R.string.share_href), work.slug);

            // When the app properties ask for it and a store URL exists, the store URL replaces
            // the slug link in the share text.
            if(Application.appProperties.getShareUsesAppStoreUrl()) {
                final String storeUrl = Application.appProperties.getAppStoreUrl();
                if (storeUrl != null) {
                    share = storeUrl;
                }
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(res.getString(R.string.share_text), work.fullName, share));
            // Marks any activity the share starts for clearing when the task is reset.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            final Activity activity = getActivity();
            // The early return comes after shareIntent is assigned, so createShareIntent returns
            // the new intent even though the provider never receives it.
            if(activity == null) {
                Log.w("ReaderFragment", "onWorkLoadFinished: no activity, aborting no sharing");
                return;
            }

            // When the work has no share image, the share is plain text and the listener only
            // records analytics.
            final File shareFile = ScriptProvider.getInstance().getAssetFile(workId, "share.jpg");
            if(shareFile == null) {
                shareIntent.setType("text/plain");
                shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                        Analytics.getInstance().trackShare(workId, pageId, intent);
                        return true;
                    }
                });
            } else {
                // The target lives in the public Pictures directory and is named from
                // share_filename and work.name. The stream URI points at it before the file
                // exists.
                final File assetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                final File targetFile = new File(assetDirectory, String.format(res.getString(R.string.share_filename), work.name));
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");

                shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                        boolean result = true;

                        try {
                            // The image is copied only once a share target is chosen. A failed
                            // copy shows an error toast, records no share and returns false.
                            FileUtils.copyFile(shareFile, targetFile);
                            Analytics.getInstance().trackShare(workId, pageId, intent);
                        } catch (IOException e) {
                            Log.e("ReaderFragment", "share image copy failed", e);
                            Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
                            result = false;
                        }

                        return result;
                    }
                });
            }

            // Hands the provider the intent built for whichever branch ran.
            shareProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The helper receives both the reader menu and the debug menu.
        optionsMenuHelper.inflateMenu(getActivity(), menu, R.menu.reader,
                R.menu.reader_debug);

        MenuItem item = menu.findItem(R.id.action_share);
        if(item != null) {
            // Fetching the provider here is what lets applyWork build the share intent.
            shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The helper prepares the menu first, and then the superclass does.
        optionsMenuHelper.prepareMenu(getActivity(), menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @return true to prevent any further processing of this menu item; return false to allow
     *         normal menu processing to proceed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        final Activity activity = getActivity();

        switch (item.getItemId()) {
            case android.R.id.home: {
                if (activity != null) {
                    // The home button behaves like the back button whenever an activity is
                    // attached.
                    activity.onBackPressed();
                }
                result = true;
                break;
            }
            case R.id.action_show_page_info: {
                // Debug toast showing the page id and its data path. Locale.US keeps the format
                // independent of the device locale.
                Toast.makeText(activity, String.format(Locale.US, "%s\n%s", pageId, pageData.getPath()),
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.action_show_fps: {
                // Only GONE becomes VISIBLE, so a view that is INVISIBLE is set to GONE.
                fpsView.setVisibility(fpsView.getVisibility() == View.GONE ? View.VISIBLE
                        : View.GONE);
                result = true;
                break;
            }
            default: {
                // The helper gets the first chance, and the superclass handles the item only if
                // the helper returns false.
                result = optionsMenuHelper.onMenuItemSelected(activity, item);

                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
            }
        }

        return result;
    }

    /**
     * end page support.
     */
    @Override
    protected void onPageDataLoaded(ReaderState pageData) {
        super.onPageDataLoaded(pageData);

        // Reads workData once into a local, so both the null check and the later calls use the
        // same work.
        final Work currentWork = workData;
        if (currentWork == null) {
            Log.w("ReaderFragment", "can't display end page with null work");
        } else {
            final EndPageFragment endPageFragment = host.getEndPage();

            // On the current page, a work with a next or related work either switches immediately
            // when there is no end page or collapses the end page over 1000 ms. A work with
            // neither leaves the end page unchanged.
            if (isCurrentPage()) {
                if (currentWork.hasNextWork() || currentWork.hasRelatedWork()) {
                    // no end page, switch immediately
                    if (endPageFragment == null) {
                        host.onWorkReady(currentWork);
                    } else {
                        endPageFragment.animateToState(EndPageFragment.STATE_COLLAPSED, true, 1000L);
                    }
                }
            } else if (endPageFragment != null) {
                // When this is not the current page, the end page is hidden again.
                endPageFragment.moveToState(EndPageFragment.STATE_HIDDEN, true);
            }
        }
    }

    public void setHost(ReaderHost host) {
        this.host = host;
    }

    @Override
    protected Intent createShareIntent() {
        // Returns null until applyWork has built an intent.
        return shareIntent;
    }
}
