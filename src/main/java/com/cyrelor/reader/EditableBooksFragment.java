/*
 * Saves and restores the chosen sort type, and restarts loader 0 with it on every resume, on each
 * sort choice and from reloadBooks, creating a MyBooksLoader for each load. The edit action
 * toggles the adapter's editing flag and pushes it to the rows on screen. The sort action, the
 * click mask and hideSortOptionsIfShown open and close the sort panel through the inherited
 * setSortOptionsVisible.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.graphicindia.reader.R;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.sort.callback.SortListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;


/**
 * Displays the books on the device in sections supplied by
 * {@link MyBooksLoader}, with sort options and an editing mode.
 *
 * @see MyBooksLoader
 * @see com.cyrelor.base.net.models.Item
 * @see LoadResults
 */
public class EditableBooksFragment extends MyBooksListFragment implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult>, SortListener {

    private static final String LOG_TAG = EditableBooksFragment.class.getSimpleName();

    /**
     * 0 for ascending and 1 for descending. It survives recreation under the saved-state key
     * "extra_sort_type" and is handed to each loader under the same key.
     */
    private int sortType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before super.onCreateView, so it is set before onResume starts the first load.
        sortType = savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0) : 0;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.subscription_message_view).setVisibility(View.GONE);

        clickMask = view.findViewById(R.id.click_mask);
        // A touch anywhere on the mask closes the sort panel and is consumed, so views under the
        // mask do not receive it.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });

        sortOptionsView = view.findViewById(R.id.sort_options_fragment);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load
        Bundle loaderParams = new Bundle();
        loaderParams.putInt("extra_sort_type", sortType);
        // restartLoader drops any running load and starts a new one. onResume does this without a
        // login check; reloadBooks is the path that checks login first.
        getLoaderManager().restartLoader(0, loaderParams, this);
    }


    @Override
    public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {

        // Avoids restarting the loading display when it is already visible.
        if (loadingView.getVisibility() != View.VISIBLE) {
            showLoading();
        }
        // Falls back to 0, ascending, when the loader is created without arguments; this local
        // value shadows the field.
        int sortType = args != null ? args.getInt("extra_sort_type", 0) : 0;
        return new MyBooksLoader(getActivity(), sortType);
    }

    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
        adapter.setItems(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit: {
                adapter.toggleEditing();
                // After the toggle, the title reads Done while editing and Edit otherwise, and the
                // toolbar is shown only while editing.
                MenuHelper.setMenuItemTitle(item, getActivity().getText(adapter.isEditing() ? R.string.action_done : R.string.action_edit));
                setToolbarVisible(adapter.isEditing());
                updateEditingState();
                return true;
            }

            case R.id.action_sort: {
                setSortOptionsVisible(true);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    /**
     * Does nothing while the fragment is detached. A logged-out user gets the not-logged-in state
     * and no load starts.
     */
    public void reloadBooks() {
        Activity activity = getActivity();
        if (activity != null) {
            PurchaseConfig purchaseConfig = PurchaseConfig.getInstance(activity);
            if (purchaseConfig.isLoggedIn()) {
                showState(ViewState.LOADING);
                LoaderManager lm = getLoaderManager();
                // Load
                Bundle loaderParams = new Bundle();
                loaderParams.putInt("extra_sort_type", sortType);
                lm.restartLoader(0, loaderParams, EditableBooksFragment.this);
            } else {
                showState(ViewState.USER_NOT_LOGGED_IN);
            }
        }
    }

    /**
     * Only rows currently attached to the list are updated. Every child of a GroupingView is cast
     * to GroupingItemView, so another child type there would throw.
     */
    private void updateEditingState() {
        // Update editing state on views
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof GroupingView) {
                GroupingView groupingView = (GroupingView) child;
                for (int j = 0; j < groupingView.getChildCount(); j++) {
                    GroupingItemView groupingItemView = (GroupingItemView) groupingView.getChildAt(j);
                    if (groupingItemView != null) {
                        groupingItemView.setEditing(adapter.isEditing());
                    }
                }
            }
        }

    }

    @Override
    public void onSortSelected(int type) {
        LoaderManager lm = getLoaderManager();
        // Load
        Bundle loaderParams = new Bundle();
        // Types 2 to 4 have no break: after the warning they fall into case 0 and reload
        // ascending. Any other value matches no case, so sortType is kept and nothing reloads,
        // though the panel still closes.
        switch (type) {
            // Only alphabetical sorting is supported; other types fall back to ascending
            case 2:
            case 3:
            case 4:
                Log.w(LOG_TAG, "Sort type not supported");
            case 0:
                loaderParams.putInt("extra_sort_type", 0);
                sortType = 0;
                lm.restartLoader(0, loaderParams, this);
                break;
            case 1:
                loaderParams.putInt("extra_sort_type", 1);
                sortType = 1;
                lm.restartLoader(0, loaderParams, this);
                break;
        }
        setSortOptionsVisible(false);
    }

    /**
     * Returns true only if the panel was visible and has now been hidden, and false if there was
     * nothing to hide.
     */
    public boolean hideSortOptionsIfShown() {
        boolean wasOptionsShown = sortOptionsView.getVisibility() == View.VISIBLE;
        if (wasOptionsShown) {
            setSortOptionsVisible(false);
        }
        return wasOptionsShown;
    }
}
