/*
 * Drives the cloud book list through five view states: loading, list, empty, error and not logged
 * in. While resumed it observes PurchaseConfig and posts refresh to the main thread on each
 * change. refresh either restarts loader 0 with a CloudPurchasedLoader for the current sort type
 * or shows the not-logged-in view. onResult hands the adapter the items for the current
 * orientation and tells the parent MyBooksFragment that loading ended. A child SortOptionsFragment
 * and a click mask make up the sort panel, and a choice there restarts the loader.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.sort.callback.SortListener;
import com.cyrelor.reader.sort.SortOptionsFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * Handles displaying the user's cloud-purchased book list or related states.
 */
public class MyBooksInCloudFragment extends ListFragment implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult>, SortListener, Observer {

    private static final String LOG_TAG = MyBooksInCloudFragment.class.getSimpleName();

    /**
     * loadingView, errorView, emptyView, notLoggedInView and listView are the views showState
     * switches between, keeping one of them visible.
     */
    private View loadingView;
    private View errorView;
    private View emptyView;
    private View notLoggedInView;
    /**
     * Faded in and out together with the sort panel; touching it closes the panel.
     */
    private View clickMaskView;
    private ItemAdapter adapter;
    private View sortOptionsView;
    /**
     * Set only through setParentFragment and may stay null, which onResult checks.
     */
    private MyBooksFragment myBooksFragment;

    private ListView listView;

    private enum ViewState {LOADING, LIST, EMPTY_LIST, ERROR, USER_NOT_LOGGED_IN}

    /**
     * 0 for ascending and 1 for descending, saved and restored under "extra_sort_type" and passed
     * to each loader under the same key.
     */
    private int sortType;

    /**
     * Created in onActivityCreated, which runs before onResume registers the observer, so it is
     * set before update can be called.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_books_in_cloud, container, false);

        sortType = savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0) : 0;

        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        listView = (ListView) view.findViewById(android.R.id.list);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);


        FragmentManager childFragmentManager = getChildFragmentManager();
        // Looked up by tag first, so a panel the child fragment manager restored is reused instead
        // of a second one being added.
        SortOptionsFragment fragment = (SortOptionsFragment) childFragmentManager.findFragmentByTag("sort_fragment_id");
        if (fragment == null) {
            fragment = new SortOptionsFragment();
            fragment.setArguments(new Bundle());
            childFragmentManager.beginTransaction().add(R.id.sort_options_fragment, fragment, "sort_fragment_id").commit();
        }
        // The panel opens on the current sort, also when it is restored after recreation.
        fragment.getArguments().putInt("extra_sort_type", sortType);

        clickMaskView = view.findViewById(R.id.click_mask);

        // Touches on the mask close the panel and are consumed.
        clickMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for purchase config updates (on log in we'll need to reload the books)
        PurchaseConfig.getInstance(getActivity()).addObserver(this);
        // Runs on every resume, so coming back reloads the list or shows the logged-out view.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with addObserver in onResume, so PurchaseConfig only notifies this fragment while
        // it is resumed.
        PurchaseConfig.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_sort: {
                setSortOptionsVisible(true);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A Handler built with no looper argument binds to the calling thread, the main thread in
        // this callback; update uses it to run refresh there.
        handler = new Handler();

        // Adapter
        adapter = new ItemAdapter(getActivity(), false, true, new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(Item item, int row, int position) {
                openItem(item);
            }
        });
        setListAdapter(adapter);
        // The adapter also receives the list's row recycling events.
        listView.setRecyclerListener(adapter);

        // Needed for onOptionsItemSelected to receive the sort action.
        setHasOptionsMenu(true);
    }

    /**
     * Compares the type ignoring case; any type other than series or work opens nothing and is not
     * tracked.
     */
    private void openItem(Item item) {
        if (item.type.equalsIgnoreCase("series")) {
            startActivity(SeriesActivity.newIntent(getActivity(), item.id));

            // Log
            Analytics.getInstance().trackSeriesOpened(item.id);
        } else if (item.type.equalsIgnoreCase("work")) {
            startActivity(WorkActivity.newIntent(getActivity(), item.id));

            // Log
            Analytics.getInstance().trackWorkOpened(item.id);
        }
    }


    /**
     * Refresh content as appropriate.
     */
    public void refresh() {
        // Does nothing once the fragment is detached from its activity.
        Activity activity = getActivity();
        if (activity != null) {
            PurchaseConfig purchaseConfig = PurchaseConfig.getInstance(activity);
            if (purchaseConfig.isLoggedIn()) {
                loadBooks();
            } else {
                showState(ViewState.USER_NOT_LOGGED_IN);
            }
        }
    }

    @Override
    public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {
        // Fades the loading view in; loadBooks has already switched to the loading state before it
        // restarts the loader.
        fadeView(loadingView, true);
        // Defaults to 0 when there are no arguments; this local value shadows the field.
        int sortType = args != null ? args.getInt("extra_sort_type", 0) : 0;
        return new CloudPurchasedLoader(getActivity(), sortType);
    }

    @Override
    public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult data) {
        onResult(loader, data);
    }

    /**
     * Needs an attached activity for the orientation lookup.
     */
    public void onResult(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult result) {

        // Work out configuration
        final Configuration config = getActivity().getResources().getConfiguration();
        final boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

        // Check for error
        if (result.error == null) {
            // The items follow the current orientation, but emptiness is judged only by
            // portraitSections: two portrait sections show the list even in landscape.
            adapter.setItems(isPortrait ? result.portraitItems : result.landscapeItems);
            final int numSections = (result.portraitSections != null ? result.portraitSections.size() : 0);
            if (numSections == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
            }
        } else {
            showState(ViewState.ERROR);
        }
        // The parent is notified after errors and empty results too, not only after a filled list.
        if (myBooksFragment != null) {
            myBooksFragment.notifyBooksLoaded();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
        adapter.setItems(null);
    }

    public void setParentFragment(MyBooksFragment fragment) {
        this.myBooksFragment = fragment;
    }

    /**
     * Shows the view specified, hiding others.
     */
    private void showState(ViewState state) {

        // Fade non-visible views out
        fadeView(loadingView, false);
        fadeView(errorView, false);
        fadeView(emptyView, false);
        fadeView(listView, false);
        fadeView(notLoggedInView, false);


        // Fade the view requested
        switch (state) {
            case LOADING:
                fadeView(loadingView, true);
                break;
            case LIST:
                fadeView(listView, true);
                break;
            case EMPTY_LIST:
                fadeView(emptyView, true);
                break;
            case ERROR:
                fadeView(errorView, true);
                break;
            case USER_NOT_LOGGED_IN:
                fadeView(notLoggedInView, true);
                break;
        }

    }

    /**
     * Returns true only when the panel was open and this call closed it.
     */
    public boolean dismissSortOptions() {
        boolean wasOptionsShown = sortOptionsView.getVisibility() == View.VISIBLE;
        if (wasOptionsShown) {
            setSortOptionsVisible(false);
        }
        return wasOptionsShown;
    }

    private void fadeView(View view, boolean fadeIn) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                (fadeIn ? android.R.anim.fade_in : android.R.anim.fade_out)));
        // Visibility changes at once; the animation only plays over that change.
        view.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
    }

    public void setSortOptionsVisible(boolean visible) {

        Activity activity = getActivity();

        // Calls made before the views exist or after detach are ignored.
        if (activity == null || sortOptionsView == null) {
            return;

        }


        // The mask is faded even when the panel is already in the requested state.
        fadeView(clickMaskView, visible);
        // Skips the slide when the panel is already shown or hidden as asked, so repeated calls do
        // not replay the animation.
        if ((!visible && sortOptionsView.getVisibility() == View.GONE ||
                (visible && sortOptionsView.getVisibility() == View.VISIBLE))) {

            return;

        }
        sortOptionsView.startAnimation(AnimationUtils.loadAnimation(activity,
                visible ? R.anim.slide_up : R.anim.slide_down));


        sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    private void loadBooks() {
        showState(ViewState.LOADING);
        LoaderManager lm = getLoaderManager();
        // Load
        Bundle loaderParams = new Bundle();
        loaderParams.putInt("extra_sort_type", sortType);
        // restartLoader with id 0 cancels any running load and calls onCreateLoader with these
        // arguments.
        lm.restartLoader(0, loaderParams, this);
    }

    @Override
    public void onSortSelected(int type) {
        LoaderManager lm = getLoaderManager();
        // Load
        Bundle loaderParams = new Bundle();
        // Types 2, 3 and 4 log a warning and fall through to case 0, since there is no break.
        // Values outside 0 to 4 leave sortType unchanged and start no load, though the panel is
        // still closed.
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
     * Called when the observed PurchaseConfig is altered.
     *
     * @param observable The observable object.
     * @param o          An argument passed to the {@code notifyObservers}
     *                   method.
     */
    @Override
    public void update(Observable observable, Object o) {
        // Posting to the handler makes refresh, which touches views and the loader manager, run on
        // the main thread whatever thread called notifyObservers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });

    }
}
