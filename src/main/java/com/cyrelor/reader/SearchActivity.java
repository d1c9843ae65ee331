/*
 * Builds a search screen in code: a SearchView above a container that holds the SearchFragment.
 * onCreate adds the fragment once, passes any incoming search query as its first query, and
 * registers the activity as its listener. onPostCreate then connects the SearchView to the
 * fragment. The fragment reads and sets the search-active flag through the host methods, and the
 * saved state carries the flag across recreation.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyrelor.base.BaseActivity;
import com.graphicindia.reader.R;

/**
 * Hosts the SearchFragment under a SearchView. Search is active (the search collection shows)
 * until a query is submitted.
 */
public class SearchActivity extends BaseActivity implements SearchFragment.SearchHost {

    private SearchFragment searchFragment;
    private SearchView searchView;
    private boolean searchActive = true;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the flag that onSaveInstanceState stores under the same key; a fresh start
            // keeps true.
            searchActive = savedInstanceState.getBoolean("search_active", true);
        }

        // no layout: the search bar above the fragment's container
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        searchView = new SearchView(this);
        // Shown expanded rather than as an icon.
        searchView.setIconified(false);
        root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.browse);
        // Zero height with weight 1 lets the container take all the height left below the search
        // bar.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        FragmentManager fragmentManager = getFragmentManager();
        // Found again after recreation, so only the first create adds a fragment and its
        // arguments.
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag("search_fragment_tag");
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
            // a query handed in (as by a search intent) is the fragment's first query
            Bundle args = new Bundle();
            // Null when the intent carries no query.
            args.putString("query", getIntent().getStringExtra(SearchManager.QUERY));
            searchFragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .add(container.getId(), searchFragment, "search_fragment_tag")
                    .commit();
        }
        // Set on every create so a restored fragment talks to this activity.
        searchFragment.setSearchListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the fragment's views and loader exist by now
        searchFragment.attachSearchView(searchView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("search_active", searchActive);
    }

    @Override
    public void setSearchActive(boolean active) {
        searchActive = active;
    }

    @Override
    public boolean isSearchActive() {
        return searchActive;
    }
}
