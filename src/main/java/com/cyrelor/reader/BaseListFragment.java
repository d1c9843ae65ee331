/*
 * A subclass inflates its layout through createContentView, which finds the list and the three
 * state views, then switches among them with showState; taps that reach onItemSelected map the
 * item's type to an activity intent. setListAdapter and showState depend on createContentView
 * having run first.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.Video;
import com.graphicindia.reader.R;

/**
 * Base of the store's lists: a list with loading, empty and error states, filled by loader 0, whose
 * item taps open the item's own screen.
 */
public abstract class BaseListFragment<D> extends Fragment implements LoaderManager.LoaderCallbacks<D> {

    protected enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR
    }

    protected ListView listView;
    protected View loadingView;
    protected View emptyView;
    protected View errorView;

    /**
     * Inflates the layout, which holds the list (android.R.id.list) and the loading, empty and error
     * views.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(layoutId, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Any state view the layout lacks stays null; animateView then skips it.
        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty);
        errorView = view.findViewById(R.id.error);
        return view;
    }

    /**
     * listView is set by createContentView, so calling this earlier throws NullPointerException.
     */
    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public abstract void handleLoadResult(Loader<D> loader, D data);

    /**
     * Shows exactly one of the list and the state views.
     */
    protected void showState(ViewState state) {
        animateView(loadingView, state == ViewState.LOADING);
        animateView(listView, state == ViewState.LIST);
        animateView(emptyView, state == ViewState.EMPTY_LIST);
        animateView(errorView, state == ViewState.ERROR);
    }

    private void animateView(View view, boolean visible) {
        // Only a view whose visibility is about to change is animated, so calling showState twice
        // with the same state starts no new fades.
        if (view != null && (view.getVisibility() == View.VISIBLE) != visible) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            // GONE rather than INVISIBLE, so hidden views take no space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the item's screen by its type.
     */
    protected void onItemSelected(Item item, int groupIndex, int index) {
        Activity activity = getActivity();
        // A detached fragment, a null item or an untyped item does nothing.
        if (activity == null || item == null || item.type == null) {
            return;
        }
        Intent intent = null;
        switch (item.type) {
            case "work":
                intent = WorkActivity.newIntent(activity, item.id);
                break;
            case "series":
                intent = SeriesActivity.newIntent(activity, item.id);
                break;
            case "collection":
            // Both types share one screen, which receives the type to tell them apart.
            case "category":
                intent = CollectionActivity.createIntent(activity, item.id, item.type);
                break;
            case "bundle":
                intent = BundleActivity.createIntent(activity, item.id);
                break;
            case "video":
                // A video item that is not a Video instance, or a link with no URLs, opens
                // nothing; a link opens its first URL in whatever app handles ACTION_VIEW.
                if (item instanceof Video) {
                    intent = VideoActivity.newIntent(activity, (Video) item);
                }
                break;
            case "link":
                if (item instanceof Link && ((Link) item).urls != null && !((Link) item).urls.isEmpty()) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Link) item).urls.get(0)));
                }
                break;
        }
        // An unknown type leaves intent null and nothing starts.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
