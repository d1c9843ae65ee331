/*
 * Shows the items of one category, collection or bundle as a list, fetched by a CollectionLoader.
 * The id and type arrive as fragment arguments from newInstance. onActivityCreated copies them
 * into fields, preferring saved state, and onCreateLoader then reads those fields, so the loader
 * must start only after they are set. When loading finishes, handleLoadResult picks the list for
 * the current orientation, puts it in the adapter, sets the activity title and switches the view
 * state. While the fragment is resumed, notifications tagged with the item id are suppressed.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.reader.LoadResults.LoadResult;

import java.util.LinkedList;

/**
 * Fragment that loads a category, collection or bundle from the server through the
 * {@link CollectionLoader} and shows its items as a list.
 */
public class BrowseFragment extends BaseListFragment<LoadResult> {

    /**
     * Item id and loader type. Both are null until onActivityCreated runs, and both are written to
     * the saved state so a recreated fragment loads the same content.
     */
    private String itemId, itemType;

    /**
     * Item adapter for browsing bundles
     */
    private ItemAdapter browseAdapter;


    // forwards the loaded data to the typed result handler
    @Override
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
        handleLoadResult(loader, data);
    }

    /**
     * The keys "id" and "type" must match the ones read in onActivityCreated and written in
     * onSaveInstanceState.
     */
    public static BrowseFragment newInstance(String itemId, String loaderType) {
        BrowseFragment myFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putString("id", itemId);
        args.putString("type", loaderType);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Item clicks are routed back to this fragment's onItemSelected with the group and
        // position given by the adapter.
        browseAdapter = new ItemAdapter(activity, false, true, new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(Item item, int groupIndex, int index) {
                BrowseFragment.this.onItemSelected(item, groupIndex, index);
            }
        });
        setListAdapter(browseAdapter);
        listView.setRecyclerListener(browseAdapter); // handle the re-setting of item states

        Bundle args = getArguments();
        // Saved state wins over the arguments, and with neither both fields stay null. This must
        // run before initLoader below, because onCreateLoader reads these fields.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getString("id");
            itemType = savedInstanceState.getString("type");
        } else if (args != null) {
            itemId = args.getString("id");
            itemType = args.getString("type");
        }

        // load the content
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys as the arguments, so onActivityCreated reads either source
        // the same way.
        outState.putString("id", itemId);
        outState.putString("type", itemType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // resume notifications no matter where we are
        NotificationScheduler.getInstance().clearSuppression();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a known item id is suppressed, and onPause clears any suppression, so the two calls
        // bracket the resumed period.
        if( null!=itemId) {
            NotificationScheduler.getInstance().suppressTag(getActivity(), itemId);
        }
    }


    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        // Avoids re-entering the loading state when the loading view is already visible.
        if (loadingView.getVisibility() != View.VISIBLE) {
            showState(ViewState.LOADING);
        }
        // The loader is built from the fields as they are now. initLoader reuses an existing
        // loader with id 0, so later changes to the fields take effect only if the loader is
        // restarted.
        return new CollectionLoader(getActivity(), itemId, itemType);
    }

    @Override
    public void handleLoadResult(Loader<LoadResult> loader, LoadResult data) {
        // Portrait selects portraitItems, and any other orientation value selects landscapeItems.
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (data.error == null) {
            LinkedList<Item> items = isPortrait ? data.portraitItems : data.landscapeItems;

            browseAdapter.setItems(items);
            Activity activity = getActivity();
            if (activity == null)
            {
                showState(ViewState.ERROR);
            } else {
                // set our title based on the current op
                String title = (data.category != null ? data.category.name : null);
                // The title is null when the result carries no category.
                activity.setTitle(FontManager.styleRegular(title));

                // create our content
                int portraitItemCount = (data.portraitItems != null ? data.portraitItems.size() : 0);
                // Emptiness is judged from the portrait list in either orientation, and a null
                // list counts as zero items.
                if (portraitItemCount == 0) {
                    showState(ViewState.EMPTY_LIST);
                } else {
                    showState(ViewState.LIST);
                }
            }
        } else {
            // Any error in the result shows the error state and leaves the adapter's items
            // unchanged.
            showState(ViewState.ERROR);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        // Clears the adapter's items once the loader's data is reset.
        browseAdapter.setItems(null);
    }
}
