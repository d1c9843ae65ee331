/*
 * Shows the detail page for one work and drives its purchase flow. onActivityCreated takes the
 * work id from saved state or arguments and starts loader 0, a WorkDetailLoader. A successful
 * result is bound to WorkFragmentView with its WorkItem, and only after that is loader 1, a
 * BillingManager, started to report a status for each SKU. The WorkItem calls back through
 * WorkItem.Listener for purchases, unavailability, subscription limits and download starts, and
 * onActivityResult hands purchase results back to the BillingManager. While the fragment is
 * resumed, NotificationScheduler suppresses the tag equal to the work id; onPause clears that
 * suppression.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.SignUpDialogFragment;
import com.cyrelor.base.WorkDetailLoader;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.ui.DialogHelper;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class WorkFragment extends Fragment implements WorkItem.Listener {

    private static final String TAG = "WorkFragment";
    /**
     * Key for the work id in both the arguments Bundle and the saved-state Bundle.
     */
    private static final String KEY_ID = "id";

    /**
     * Set in onActivityCreated. It stays null if neither Bundle holds the key; in that case
     * subscribeToWorkUpdates does nothing and the loader receives a null id.
     */
    public String workId;
    /**
     * work and purchaseManager are set together in bindWork and cleared together in unbindWork.
     * The click listeners read work at click time, so they expect a bound result.
     */
    private Work work;
    private WorkFragmentView workView;
    private WorkItem purchaseManager;
    /**
     * Each listener is created lazily once and then reused, so every bind passes the same
     * instances to the view.
     */
    private View.OnClickListener coverClickListener;
    private HorizontalImageViewer.ItemClickListener previewListener;
    private View.OnClickListener seriesClickListener;
    private WorkRelatedView.IntentLauncher relatedListener;

    /**
     * onActivityCreated reads the id from these arguments when there is no saved state.
     */
    public static WorkFragment newInstance(String id) {
        WorkFragment fragment = new WorkFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_ID, id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work, container, false);
        workView = (WorkFragmentView) view.findViewById(R.id.work_fragment_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Saved state takes precedence over arguments, so after recreation the id written by
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString(KEY_ID);
        } else if (bundle != null) {
            workId = bundle.getString(KEY_ID);
        }
        loadWork();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the suppression set in onResume, so notifications for this work are no longer
        // held back while the page is in the background.
        NotificationScheduler.getInstance().clearSuppression();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes again on every resume, because onPause cleared the suppression. If a work is
        // already bound, its last-read state is reloaded and the view is rebound with the same
        // WorkItem.
        subscribeToWorkUpdates();
        if (purchaseManager != null) {
            purchaseManager.loadLastRead();
            if (workView != null) {
                workView.bind(work, purchaseManager, getCoverClickListener(),
                        getPreviewListener(), getSeriesClickListener(), getRelatedListener());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is recycled first. unbindWork then detaches the WorkItem and drops the work.
        if (workView != null) {
            workView.recycle();
        }
        unbindWork();
    }

    @Override
    public void onReady(Work work) {

    }

    @Override
    public void onDownloadStarted(String workId) {
        Activity activity = getActivity();
        PurchaseConfig config = PurchaseConfig.getInstance(activity);
        // The sign-up prompt shows only for logged-out users, at most once per process
        // (Application.signUpPromptShown), and never after the user chose sign up or no. A missing
        // preference counts as allowed.
        if (activity != null && !config.isLoggedIn()) {
            // A missing preference reads as true, so a user who has never answered is prompted.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean show = preferences.getBoolean("ok_to_show_sign_up", true);
            if (show && !Application.signUpPromptShown) {
                Application.signUpPromptShown = true;

                showSignUpDialog(activity);
            }
        }
    }

    @Override
    public void onActionRequired(WorkItem item, BaseItemObservable.ResultCallback callback) {
        Work work = item.work;
        Log.i(TAG, "onPurchase: work.id=" + work.id);

        // Loader 1 is the BillingManager started by loadPurchases. Until that happens there is
        // none, and the callback is told there is no result.
        BillingManager iabManager = (BillingManager) getLoaderManager().getLoader(1);
        if (iabManager == null) {
            callback.onNoResult();
        } else {
            // work.isFree() is passed along with the SKUs, so the BillingManager receives the free
            // flag for this purchase.
            iabManager.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
        }
    }

    @Override
    public void onUnavailable(Work work) {
        // Display error.
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets this callback run on any thread, because the dialog must
        // be built and shown on the UI thread. A fragment detached meanwhile shows nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                new AlertDialog.Builder(WorkFragment.this.getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(WorkFragment.this.getString(R.string.error_purchase, work.name))
                        .setPositiveButton(WorkFragment.this.getString(R.string.ok_label), null)
                        .create().show();
            }
        });
    }

    @Override
    public void onSubscriptionLimitReached(Work work, int limit) {
        // Skipped when the fragment is detached, because getActivity() would be null and the
        // dialog needs a context.
        if (isAdded()) {
            final Context activity = getActivity();
            ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            AlertDialog alertDialog = new AlertDialog.Builder(themedContext)
                    .setTitle(activity.getString(R.string.error_download, work.name))
                    .setMessage(activity.getString(R.string.error_subscription, limit))
                    .setPositiveButton(activity.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                        // The remove button opens MyBooksActivity and passes 2 as extra_start_tab.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(activity, MyBooksActivity.class);
                            intent.putExtra("extra_start_tab", 2);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager gets first chance at the result. The superclass receives results it
        // reports as unhandled, and every result when loader 1 does not exist.
        BillingManager iabManager = (BillingManager) getLoaderManager().getLoader(1);
        if (iabManager == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (!iabManager.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onActivityCreated reads from saved state.
        outState.putString(KEY_ID, workId);
    }

    private void loadWork() {
        final LoaderManager manager = getLoaderManager();
        if (manager != null) {
            // Load work data
            manager.initLoader(0, null, new LoaderManager.LoaderCallbacks<WorkDetailLoader.WorkResult>() {
                @Override
                public Loader<WorkDetailLoader.WorkResult> onCreateLoader(int id, Bundle args) {
                    Log.v(TAG, "onCreateDataLoader: id = " + workId);

                    // The view switches to LOADING only if it is not loading already.
                    if (workView != null && !workView.isLoading()) {
                        workView.setViewState(WorkFragmentView.ViewState.LOADING);
                    }
                    return new WorkDetailLoader(getActivity(), workId);
                }

                @Override
                public void onLoadFinished(Loader<WorkDetailLoader.WorkResult> loader, WorkDetailLoader.WorkResult result) {
                    Log.v(TAG, "onDataLoadFinished: id = " + workId);

                    // Purchases load only after bindWork, because loader 1's onCreateLoader reads
                    // work and its onLoadFinished reads purchaseManager.
                    if (result.error == null) {
                        // Bind successful work result.
                        bindWork(result);

                        // Load iab purchase status after we have the work
                        loadPurchases();
                    } else {
                        // Show work result error.
                        if (workView != null) {
                            // On error, work and purchaseManager keep whatever was bound before.
                            workView.setViewState(WorkFragmentView.ViewState.ERROR);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<WorkDetailLoader.WorkResult> loader) {
                    Log.v(TAG, "onDataLoaderReset: id = " + workId);

                    // bindWork(null) only unbinds, clearing the view's list and dropping the work
                    // and its WorkItem.
                    bindWork(null);
                }
            });
        }
    }

    private void loadPurchases() {
        final LoaderManager manager = getLoaderManager();
        if (manager != null) {
            manager.initLoader(1, null, new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {
                @Override
                public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
                    Log.v(TAG, "onCreateIabLoader: id = " + workId);

                    // Builds a map from the active SKU to all of the work's SKUs, lowercased with
                    // Locale.US so that matching does not depend on the default locale. For
                    // example, skus {"Full_A", "sub_b"} with active "Full_A" give {"full_a":
                    // {"full_a", "sub_b"}}. A free or unpaid work, or a null findSku result,
                    // leaves the map empty.
                    HashMap<String, HashSet<String>> skuMapping = new HashMap<>();
                    if (work.paid && !work.isFree()) {
                        String activeSku = BillingManager.findSku(work.id, work.skus);
                        if (activeSku != null) {
                            HashSet<String> skuList = new HashSet<>();
                            for (String sku : work.skus) {
                                skuList.add(sku.toLowerCase(Locale.US));
                            }
                            skuMapping.put(activeSku.toLowerCase(Locale.US), skuList);
                        }
                    }
                    return new BillingManager(getActivity(), skuMapping);
                }

                @Override
                public void onLoadFinished(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult result) {
                    Log.v(TAG, "onIabLoadFinished: id=" + workId);

                    // Each SKU is lowercased the same way as the keys before lookup, and putSku is
                    // called only for SKUs present in statuses.
                    if (result.error == null) {
                        for (String sku : purchaseManager.work.skus) {
                            String skuLowerCase = sku.toLowerCase(Locale.US);
                            if (result.statuses.containsKey(skuLowerCase)) {
                                purchaseManager.putSku(skuLowerCase, result.statuses.get(skuLowerCase));
                            }
                        }
                    } else {
                        // Show error
                        purchaseManager.reset();
                        Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
                    Log.v(TAG, "onIabLoaderReset: id=" + workId);
                }
            });
        }
    }

    /**
     * Always unbinds first, so any earlier WorkItem is detached before a new one is used; a null
     * result only clears. The listener is set before the view is bound, so callbacks that follow
     * reach this fragment.
     */
    private void bindWork(WorkDetailLoader.WorkResult result) {
        unbindWork();

        if (result != null) {
            work = result.work;
            purchaseManager = result.item;
            purchaseManager.setListener(this);

            // Bind work view
            workView.bind(work, purchaseManager, getCoverClickListener(),
                    getPreviewListener(), getSeriesClickListener(), getRelatedListener());
            workView.setViewState(WorkFragmentView.ViewState.LIST);
            subscribeToWorkUpdates();
        }
    }

    private void unbindWork() {
        // workView is used without a null check, so this relies on onCreateView having run.
        workView.clearList();
        if (purchaseManager != null) {
            purchaseManager.detach();
        }
        purchaseManager = null;
        work = null;
    }

    private View.OnClickListener getCoverClickListener() {
        if (coverClickListener == null) {
            coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the viewer on a list built from the cover alone, starting at position
                    // 0.
                    final ImageMapList imageMaps = new ImageMapList(work.cover);
                    final int position = 0;
                    openImageViewer(imageMaps, position);
                    Analytics.getInstance().trackCoverClick(work.id);
                }
            };
        }
        return coverClickListener;
    }

    private HorizontalImageViewer.ItemClickListener getPreviewListener() {
        if (previewListener == null) {
            previewListener = new HorizontalImageViewer.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // position is the index of the tapped item in the preview strip and is passed
                    // unchanged to the viewer, which is opened on the work's preview list.
                    final ImageMapList imageMapList = work.getPreviewImagesAsImageMapList();
                    openImageViewer(imageMapList, position);
                    Analytics.getInstance().trackPreviewClick(work.id);
                }
            };
        }
        return previewListener;
    }

    private View.OnClickListener getSeriesClickListener() {
        if (seriesClickListener == null) {
            seriesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only when the work has a series and that series has an id; otherwise
                    // the click does nothing.
                    if (work.series != null && work.series.id != null) {
                        Analytics.getInstance().trackSeriesClick(work.id, work.series.id);
                        startActivity(SeriesActivity.newIntent(getActivity(), work.series.id));
                    }
                }
            };
        }
        return seriesClickListener;
    }

    private WorkRelatedView.IntentLauncher getRelatedListener() {
        if (relatedListener == null) {
            relatedListener = new WorkRelatedView.IntentLauncher() {
                @Override
                public void launch(Intent intent) {
                    // A null intent from the related view is ignored instead of being passed to
                    // startActivity.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            };
        }
        return relatedListener;
    }

    private void openImageViewer(ImageMapList imageMaps, int position) {
        final Intent intent = ImageViewerActivity.createIntent(getActivity(), imageMaps);
        startActivity(intent);
    }

    /**
     * The set holds just this work's id. With no id, nothing is suppressed.
     */
    private void subscribeToWorkUpdates() {
        if (workId != null) {
            final HashSet<String> tags = new HashSet<>();
            tags.add(workId);

            NotificationScheduler.getInstance().suppressTags(getActivity(), tags);
        }
    }

    /**
     * Yes and No both store ok_to_show_sign_up=false, which stops onDownloadStarted from prompting
     * again. Later stores nothing, so a later process may prompt again. setCancelable(false)
     * requires one of the three buttons.
     */
    private void showSignUpDialog(Activity activity) {
        CharSequence txtTitle = getText(R.string.sign_up_title);
        CharSequence txtMessage = getText(R.string.sign_up_message);
        CharSequence txtPositive = getText(R.string.sign_up_positive);
        CharSequence txtNegative = getText(R.string.sign_up_negative);
        CharSequence txtNeutral = getText(R.string.sign_up_later);

        ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final Analytics analytics = Analytics.getInstance();

        analytics.trackSignUpShown(workId);

        AlertDialog signUpDialog =
                new AlertDialog.Builder(themedContext)
                        .setTitle(FontManager.styleBold(txtTitle))
                        .setMessage(FontManager.styleRegular(txtMessage))
                        .setPositiveButton(FontManager.styleRegular(txtPositive), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                                dialog.dismiss();

                                // Present sign up fragment
                                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                                // Putting the transaction on the back stack lets Back pop it and
                                // remove the sign-up dialog fragment.
                                ft.addToBackStack(null);

                                SignUpDialogFragment newFrag = new SignUpDialogFragment();
                                newFrag.show(ft, "dialog");

                                analytics.trackSignUpYes();
                            }
                        })
                        .setNegativeButton(FontManager.styleRegular(txtNegative), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                                dialog.dismiss();

                                analytics.trackSignUpNo();
                            }
                        })
                        .setNeutralButton(FontManager.styleRegular(txtNeutral), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                analytics.trackSignUpLater();
                            }
                        })
                        .setCancelable(false)
                        .create();
        signUpDialog.show();
        // The divider colour is applied after show(), once the dialog's views have been built.
        DialogHelper.applyDividerColor(themedContext, signUpDialog);
    }
}
