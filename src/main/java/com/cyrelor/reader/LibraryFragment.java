/*
 * Shows the user's library of subscribed works in a list that a loader fills, and reloads it when
 * the fragment resumes or the purchase config reports a change. While resumed the fragment
 * observes PurchaseConfig. Each notification is posted through the handler created in
 * onActivityCreated and then calls refreshContent. That method either restarts loader 0 with the
 * current sort type or shows the empty state when the config is disabled. The sort type survives
 * in saved state under "extra_sort_type", and choosing a sort restarts the loader. The edit menu
 * item toggles the adapter's editing mode and pushes it to the item views on screen.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.LoadResults.LoadResult;
import com.cyrelor.reader.sort.callback.SortListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.Observable;
import java.util.Observer;

public class LibraryFragment extends MyBooksListFragment implements
        LoaderManager.LoaderCallbacks<LoadResult>,
        SortListener, Observer {

    /**
     * Tag for the warning logged when an unsupported sort type is chosen.
     */
    private static final String logTag = LibraryFragment.class.getSimpleName();

    /**
     * Current sort type. It is restored in onCreateView, sent to the loader by loadContent, and
     * set to 0 or 1 by onSortSelected.
     */
    private int sortType;
    /**
     * Created in onActivityCreated on the thread that calls it. update posts through it because
     * Observable notifies observers on whichever thread called notifyObservers.
     */
    private Handler handler;

    /**
     * Refresh the list when the observed purchase config changes
     */
    @Override
    public void update(Observable o, Object arg) {
        // Defers the refresh onto the handler's thread, so loader and view calls run there rather
        // than on the notifying thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshContent();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no saved state or no stored key, the sort type starts at 0.
        sortType = (savedInstanceState != null) ? savedInstanceState.getInt("extra_sort_type", 0) : 0;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView subscriptionMessage = view.findViewById(R.id.subscription_message_view);
        AppProperties appProperties = Application.appProperties;
        String text = getResources().getString(
                R.string.subscription_message_text,
                appProperties.getAppName(),
                appProperties.getSubscriptionTitle(),
                appProperties.getSubscriptionLimit());
        subscriptionMessage.setText(text);
        subscriptionMessage.setVisibility(View.VISIBLE);

        // Touching the mask hides the sort options, and returning true consumes the touch so it
        // does not reach the views beneath.
        clickMask = view.findViewById(R.id.click_mask);
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateView reads back.
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered only while resumed and is removed in onPause. The immediate
        // refresh picks up any config change made while paused, since no notifications arrive
        // then.
        PurchaseConfig.getInstance(getActivity()).addObserver(this);
        refreshContent();
    }

    @Override
    public void onPause() {
        super.onPause();

        PurchaseConfig.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        // start loading with spinner
        if (loadingView.getVisibility() != View.VISIBLE) {
            // Skips showLoading when the spinner is already visible, for example after loadContent
            // has shown it.
            showLoading();
        }

        // This local hides the field. The value comes from the Bundle that loadContent or
        // onSortSelected passes to restartLoader, and missing args give 0.
        int sortType = (args != null) ? args.getInt("extra_sort_type", 0) : 0;

        return new LibraryLoader(getActivity(), sortType);
    }

    /**
     * Returns true only when the sort options were visible and have just been hidden, so a caller
     * can tell whether anything was closed.
     */
    public boolean hideOverlayIfShown() {
        boolean overlayHidden = false;
        if (sortOptionsView.getVisibility() == View.VISIBLE) {
            setSortOptionsVisible(false);
            overlayHidden = true;
        }
        return overlayHidden;
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        // Clear the data in the adapter.
        adapter.setItems(null);
    }

    /**
     * Does nothing while detached, when getActivity() is null. A disabled config shows the empty
     * list without starting a load.
     */
    public void refreshContent() {
        Activity activity = getActivity();
        if (activity != null) {
            PurchaseConfig config = PurchaseConfig.getInstance(activity);
            if (config.isEnabled()) {
                loadContent();
            } else {
                showState(ViewState.EMPTY_LIST);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_edit:
                adapter.toggleEditing();
                // isEditing() already reflects the toggle, so the item reads "done" while editing
                // and "edit" otherwise.
                MenuHelper.setMenuItemTitle(
                        item,
                        getActivity().getText((adapter.isEditing()) ? R.string.action_done
                                : R.string.action_edit));
                setToolbarVisible(adapter.isEditing());
                // Needed because the adapter toggle alone does not change the item views already
                // on screen.
                updateEditState();
                handled = true;
                break;
            case R.id.action_sort:
                setSortOptionsVisible(true);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the list's current children are visited. Children that are not GroupingView are
     * skipped, and each child of a GroupingView gets the adapter's current editing flag.
     */
    private void updateEditState() {
        for (int j = 0; j < listView.getChildCount(); j++) {
            View view = listView.getChildAt(j);
            if (view instanceof GroupingView) {
                GroupingView groupingView = (GroupingView) view;
                for (int i = 0; i < groupingView.getChildCount(); i++) {
                    GroupingItemView itemView = (GroupingItemView)groupingView.getChildAt(i);
                    if (itemView != null) {
                        itemView.setEditing(adapter.isEditing());
                    }
                }
            }
        }
    }

    /**
     * The loading state is shown before the restart so the spinner is up before onCreateLoader
     * runs.
     */
    private void loadContent() {
        showState(ViewState.LOADING);

        final Bundle b = new Bundle();
        b.putInt("extra_sort_type", sortType);

        // restartLoader drops any existing loader with id 0 and calls onCreateLoader again, so a
        // new LibraryLoader is built with this sort type.
        getLoaderManager().restartLoader(0, b, LibraryFragment.this);
    }

    /**
     * SortListener
     */
    @Override
    public void onSortSelected(int sortType) {
        LoaderManager lm = getLoaderManager();

        final Bundle b = new Bundle();
        // Types 2, 3 and 4 log a warning and fall into case 0, so choosing 3 sets sortType to 0
        // and reloads. Any other value changes nothing and starts no load.
        switch (sortType) {
            case 2:
            case 3:
            case 4: {
                // not supported => fall through to sort type 0
                Log.w(logTag, "Sort type not supported");
            }
            case 0: {
                b.putInt("extra_sort_type", 0);
                this.sortType = 0;
                lm.restartLoader(0, b, LibraryFragment.this);
                break;
            }
            case 1: {
                b.putInt("extra_sort_type", 1);
                this.sortType = 1;
                lm.restartLoader(0, b, LibraryFragment.this);
                break;
            }
            default:
                break;
        }

        // The sort overlay is closed for every value, including ignored ones.
        setSortOptionsVisible(false);
    }
}
