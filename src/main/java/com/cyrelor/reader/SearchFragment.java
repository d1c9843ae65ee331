/*
 * Presents either the root collection or the search results for the current query in a
 * BrowseAdapter, both through loader 0. onCreateLoader chooses the collection while the host
 * reports search active and a SearchLoader otherwise. When a query is submitted through the
 * attached SearchView, it is stored and the host is told search is inactive. Then loader 0 is
 * started or restarted, or the existing SearchLoader is given the new query and forced to load.
 * The query survives saved state. handleLoadResult shows the item list that matches the current
 * orientation and sets the view state.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.LoadResults.LoadResult;


public class SearchFragment extends BaseListFragment<LoadResult> {
    /**
     * May be null, and a null host counts as search inactive, so onCreateLoader then builds a
     * SearchLoader.
     */
    private SearchHost listener;
    /**
     * Comes from saved state or the arguments, and each submit replaces it.
     */
    private String query;
    private SearchView searchView;
    /**
     * Set only when onCreateLoader builds a SearchLoader. Once set, submits reuse it instead of
     * restarting the loader.
     */
    private SearchLoader searchLoader;

    private BrowseAdapter adapter;

    /**
     * host that reports and sets whether search is active
     */
    public interface SearchHost {
        void setSearchActive(boolean active);

        boolean isSearchActive();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onLoadFinished(Loader<LoadResult> loader, final LoadResult data) {
        // Delegates to handleLoadResult, which does all the work.
        handleLoadResult(loader, data);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Saved state wins, and the arguments are read only when there is none. A saved null query
        // therefore stays null.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        } else if (args != null) {
            query = args.getString("query");
        }
    }

    // region Lifecycle Methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty state shows until the loader's first result arrives.
        showState(ViewState.EMPTY_LIST);

        Activity activity = getActivity();
        adapter = new BrowseAdapter(activity, false, false, new BrowseAdapter.ItemListener() {
            @Override
            public void onItemSelected(Item item, int groupIndex, int index) {
                SearchFragment.this.onItemSelected(item, groupIndex, index);
            }
        });
        setListAdapter(adapter);
        // The adapter also receives the list's view-recycling callbacks.
        listView.setRecyclerListener(adapter);

        // Id 0 lives on the fragment's own loader manager, where the submit handler looks it up.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("query", query);
    }

    // endregion

    // region Search
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * creates the collection loader while the host reports search active, else the search loader
     */
    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {

        // start loading with spinner
        if (loadingView.getVisibility() != View.VISIBLE) {
            showState(ViewState.LOADING);
        }

        // A submit sets search inactive before restarting, so a submitted query always gets a
        // SearchLoader from here.
        if ((listener != null) && listener.isSearchActive()) {
            return new CollectionLoader(getActivity(),
                    Application.appProperties.getSearchId(),
                    Application.appProperties.getRootType());
        } else {
            searchLoader = new SearchLoader(getActivity(), query);
            return searchLoader;
        }
    }

    /**
     * List can be either search results, or root list
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void handleLoadResult(final Loader<LoadResult> loader, final LoadResult loadResult) {
        // Orientation is read when each result arrives, so it decides which of the two item lists
        // the adapter shows.
        boolean portrait = (getActivity().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (loadResult.error == null) {
            adapter.setItems((portrait) ? loadResult.portraitItems : loadResult.landscapeItems);

            // Emptiness is judged from portraitItems even when the landscape list is the one
            // shown.
            if (loadResult.portraitItems.size() == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
            }
        } else {
            showState(ViewState.ERROR);
        }

        if (searchView != null) {
            // Clears focus only when a host exists and reports search inactive, as it does after a
            // submit.
            if ((listener != null) && !listener.isSearchActive()) {
                searchView.clearFocus();
            }
        }
    }

    /**
     * Clear the data in the adapter.
     */
    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        adapter.setItems(null);
    }

    /**
     * call once when view is ready for search bar to attach listeners
     */
    public void attachSearchView(SearchView _searchView) {
        Activity activity = getActivity();
        // Does nothing if the view is null or the fragment is not added.
        if ((_searchView != null) && isAdded()) {
            searchView = _searchView;
            searchView.setBackgroundColor(ContextCompat.getColor(activity, R.color.app_text_search_bar_color));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    Log.i("SearchFragment", "onQueryTextSubmit = " + s);

                    query = s;

                    if (listener != null) {
                        listener.setSearchActive(false);
                    }

                    // Before any SearchLoader exists, starting or restarting loader 0 makes
                    // onCreateLoader build one, since search is now inactive. After that, submits
                    // change the query on the same loader and force a reload.
                    if (searchLoader == null) {
                        final LoaderManager loaderManager = getLoaderManager();
                        final Loader<LoadResult> loader = loaderManager.getLoader(0);

                        if (loader == null) {
                            loaderManager.initLoader(0, null, SearchFragment.this);
                        } else {
                            loaderManager.restartLoader(0, null, SearchFragment.this);
                        }
                    } else {
                        searchLoader.setQuery(s);
                        searchLoader.forceLoad();
                    }

                    // The loading state is shown for both paths, and the result later replaces it.
                    showState(ViewState.LOADING);

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    Log.v("SearchFragment", "onQueryTextChange = " + s);
                    // Returning false leaves text changes to the SearchView, so typing alone never
                    // searches.
                    return false;
                }
            });

            if (query != null) {
                // Submitting the restored query also fires onQueryTextSubmit, which reruns the
                // search.
                searchView.setQuery(query, true);
            }
        }
    }

    // endregion

    // region BaseListFragment
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onItemSelected(Item item, int groupIndex, int index) {
        super.onItemSelected(item, groupIndex, index);
        // Analytics records the item's id and type after the superclass has handled the selection.
        Analytics.getInstance().trackItemSelected(item.id, item.type);
    }

    // endregion

    public void setSearchListener(SearchHost listener) {
        this.listener = listener;
    }
}
