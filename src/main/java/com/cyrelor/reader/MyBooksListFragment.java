/*
 * Shows a book list of works and series from loader 0 in a ListView, switching among loading,
 * list, empty, error and not-logged-in panels with fade animations. The class is abstract and does
 * not define onCreateLoader, so a concrete subclass supplies the loader. onLoadFinished passes the
 * result to the ItemAdapter, choosing portrait or landscape items from the current orientation,
 * and then asks the owning MyBooksFragment, when set, to refresh. In editing mode a click marks
 * the item in the adapter and redraws that one cell; otherwise it opens the work or series. A
 * child SortOptionsFragment, created once under a tag, slides in and out above a click mask.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.graphicindia.reader.R;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.sort.callback.SortListener;
import com.cyrelor.reader.sort.SortOptionsFragment;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the My Books lists. Loader 0 delivers a LoadResult that fills the adapter. In editing
 * mode, items are selected and then removed through the trashcan button.
 */
public abstract class MyBooksListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult>, SortListener {

    /**
     * Created in onActivityCreated, which runs after onViewCreated. The trashcan handler and
     * onDataLoaded therefore use it only once that order has completed.
     */
    protected ItemAdapter adapter;
    protected LinearLayout toolbar;
    protected ListView listView;
    protected ImageView trashcanButton;
    protected View emptyView;
    protected View loadingView;
    protected View notLoggedInView;
    protected View sortOptionsView;
    /**
     * Found in onCreateView, not onViewCreated. It is faded in and out together with the sort
     * panel by setSortOptionsVisible.
     */
    protected View clickMask;
    /**
     * Optional owner. Every use checks for null, and it is asked to refreshList after each
     * successful load and each deletion.
     */
    protected MyBooksFragment myBooksFragment;

    /**
     * Only showState shows or hides this view; setContentVisible and showLoading leave it as it
     * is.
     */
    private View errorView;

    /**
     * Each value maps to exactly one panel in showState, and every other panel is hidden first.
     */
    protected enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, null, this);

        // The click callback forwards to the private onItemClicked, which chooses between
        // selecting and opening by adapter.isEditing(). listView was already assigned in
        // onViewCreated, so the recycler listener below can be set here.
        adapter = new ItemAdapter(getActivity(), false, true,
                new ItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(Item item,int groupIndex, int index) {
                        MyBooksListFragment.this.onItemClicked(item, groupIndex, index);
                    }
                });
        setListAdapter(adapter);
        // The adapter is registered as the ListView's RecyclerListener, so it is told whenever a
        // row view is moved to the scrap heap for reuse.
        listView.setRecyclerListener(adapter);

        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_books_on_device, container, false);

        //Read the saved sort Type
        int sortType = 0;
        if(null != savedInstanceState) {
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        }

        FragmentManager fm = getChildFragmentManager();
        // Looking the child up by tag first keeps a single SortOptionsFragment across recreation,
        // because the child manager restores the earlier instance. Adding unconditionally would
        // stack a second panel on top of it.
        SortOptionsFragment sortOptionsFragment = (SortOptionsFragment ) fm.findFragmentByTag("sort_fragment_id");
        if (sortOptionsFragment == null) {
            sortOptionsFragment = new SortOptionsFragment();
            // An empty arguments Bundle is attached only to a new fragment. A restored fragment
            // keeps the arguments it was created with, so the putInt below has a Bundle to write
            // into.
            sortOptionsFragment.setArguments(new Bundle());
            fm.beginTransaction()
                    .add(R.id.sort_options_fragment, sortOptionsFragment, "sort_fragment_id")
                    .commit();
        }
        // The panel opens on the current sort, also when it is restored after recreation.
        sortOptionsFragment.getArguments().putInt("extra_sort_type", sortType);
        clickMask = view.findViewById(R.id.click_mask);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        listView = (ListView) view.findViewById(android.R.id.list);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);

        toolbar = (LinearLayout) view.findViewById(R.id.toolbar);
        // The editing toolbar starts hidden; setToolbarVisible shows and hides it.
        toolbar.setVisibility(View.GONE);

        trashcanButton = (ImageView) view.findViewById(R.id.trashcan);
        trashcanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shallow copy the selections to avoid ConcurrentModificationException
                Map<String, Item> selectedItems =
                        new HashMap<>(adapter.getSelectedItems());
                // Each entry is deselected before its type is examined. A series therefore ends up
                // unselected even if its confirmation dialog is later cancelled.
                for (Map.Entry<String, Item> entry : selectedItems.entrySet()) {
                    String key = entry.getKey();
                    adapter.deselectItem(key); // deselect the item
                    final Item item = entry.getValue();

                    // Only the "work" and "series" types are handled. Any other type is deselected
                    // and tracked but not deleted.
                    switch (item.type) {
                        case "work":
                            // A work is deleted at once, and the loader is restarted for each
                            // deleted item. For example, three selected works trigger three
                            // restarts and three refreshList calls.
                            ScriptProvider.getInstance().deleteWork(item.id);
                            getLoaderManager().restartLoader(0, null,
                                    MyBooksListFragment.this);
                            if(myBooksFragment != null) {
                                myBooksFragment.refreshList();
                            }
                            break;
                        case "series":
                            // add OK Cancel dialog / alert for series
                            ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(),
                                    R.style.Theme_Cyrelor_Dialog);

                            // Deleting a series waits for confirmation, but the loop does not
                            // wait. Selecting two series therefore opens two dialogs, one stacked
                            // over the other.
                            AlertDialog alertDialog = new AlertDialog.Builder(themedContext)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.delete_Series_warning_message)
                                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // item is final, so this listener can still cast it to
                                            // Series when OK is pressed, long after the loop has
                                            // finished.
                                            ScriptProvider.getInstance().deleteSeries((Series)item);
                                            getLoaderManager().restartLoader(0, null,
                                                    MyBooksListFragment.this);
                                            if(myBooksFragment != null) {
                                                myBooksFragment.refreshList();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .create();
                            alertDialog.show();
                            break;
                    }
                    // Tracking runs for every entry as it is processed, including a series whose
                    // dialog is still open.
                    Analytics.getInstance().trackItemDeleted(item.id);
                }
            }
        });
    }


    public void setMyBooksFragment(MyBooksFragment fragment) {
        myBooksFragment = fragment;
    }

    /**
     * Always fades the loading view out, then shows either the list or the empty view with
     * matching fades. Unlike showState, it never touches the error or not-logged-in views.
     */
    protected void setContentVisible(boolean visible) {
        final Activity activity = getActivity();

        loadingView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        loadingView.setVisibility(View.GONE);

        if (visible) {
            emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            emptyView.setVisibility(View.GONE);

            listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            emptyView.setVisibility(View.VISIBLE);

            listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the loading view in and fades the empty and list views out. It leaves the error and
     * not-logged-in views unchanged, which is where it differs from showState(LOADING).
     */
    protected void showLoading() {
        final Activity activity = getActivity();

        loadingView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        loadingView.setVisibility(View.VISIBLE);

        emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        emptyView.setVisibility(View.GONE);

        listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        listView.setVisibility(View.GONE);
    }

    /**
     * The toolbar and the trashcan button always change visibility together, with the same fade.
     */
    protected void setToolbarVisible(boolean visible) {
        final Activity activity = getActivity();

        if (visible) {
            toolbar.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            toolbar.setVisibility(View.VISIBLE);

            trashcanButton.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            trashcanButton.setVisibility(View.VISIBLE);
        } else {
            toolbar.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            toolbar.setVisibility(View.GONE);

            trashcanButton.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            trashcanButton.setVisibility(View.GONE);
        }
    }

    /**
     * In editing mode a click only changes the selection. Otherwise a work opens ReaderActivity
     * with its rightToLeft flag and a series opens SeriesActivity, each followed by an analytics
     * call. Any other type does nothing.
     */
    private void onItemClicked(Item item,int groupIndex, int index) {
        if (adapter.isEditing()) {
            adapter.selectItem(item, groupIndex, index);
            updateSelection(groupIndex, index);
        } else {
            switch (item.type) {
                case "work":
                    // The cast relies on every item typed "work" being a Work; if one is not, a
                    // ClassCastException is thrown.
                    Work work = (Work) item;
                    final boolean rightToLeft = work.rightToLeft;
                    Intent intent = ReaderActivity.newIntent(getActivity(), work.id,rightToLeft);
                    startActivity(intent);

                    // Analytics
                    Analytics.getInstance().trackWorkOpened(item.id);
                    break;

                case "series":
                    Series series = (Series) item;
                    intent = SeriesActivity.newIntent(getActivity(), series.id);
                    startActivity(intent);

                    // Analytics
                    Analytics.getInstance().trackSeriesOpened(item.id, intent);
                    break;
            }
        }
    }

    /**
     * Redraws only the affected cell instead of notifying the whole adapter. groupIndex is an
     * adapter row, so subtracting the first visible position gives the child index. For example,
     * with row 10 at the top, groupIndex 12 is child 2. An off-screen row gives null from
     * getChildAt, and nothing is redrawn.
     */
    private void updateSelection(int groupIndex, int index) {
        boolean checked = adapter.isItemSelected(groupIndex, index);
        int viewIndex = groupIndex - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(viewIndex);
        if (view instanceof GroupingView) {
            GroupingView groupingView = (GroupingView) view;
            // index is the item's position among the children of that row's GroupingView; a null
            // child is skipped.
            GroupingItemView itemView = (GroupingItemView) groupingView.getChildAt(index);
            if (itemView != null) {

                    itemView.setEditingModeSelected(checked);

                itemView.invalidate();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult result) {
        // Delegates to the public onDataLoaded, which can also be called directly with a result.
        onDataLoaded(loader, result);
    }

    public void onDataLoaded(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult result) {
        // getActivity() is dereferenced here, so this must run while the fragment is attached.
        Resources resources = getActivity().getResources();
        int orientation = resources.getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // The result carries both portrait and landscape item lists, and the current configuration
        // picks which one the adapter receives.
        if (result.error == null) {
            // Populate adapter
            adapter.setItems(portrait ? result.portraitItems : result.landscapeItems);

            // Emptiness is judged from portraitItems in either orientation.
            if ((result.portraitItems.size() == 0)) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
                // After showState(LIST), this also fades the list in and hides the loading and
                // empty views.
                setContentVisible(true);
            }
            if(myBooksFragment != null) {
                myBooksFragment.refreshList();
            }
        } else {
            // On error only the error panel is shown; the adapter keeps its old items and the
            // owner is not refreshed.
            showState(ViewState.ERROR);
        }
    }


    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
        // Do nothing
    }

    /**
     * Hides all five panels first, then fades in only the one for the given state. Null views are
     * skipped by animateView.
     */
    protected void showState(ViewState state) {
        animateView(loadingView, false);
        animateView(errorView, false);
        animateView(emptyView, false);
        animateView(listView, false);
        animateView(notLoggedInView, false);

        switch (state) {
            case LOADING:
                animateView(loadingView, true);
                break;

            case LIST:
                animateView(listView, true);
                break;

            case EMPTY_LIST:
                animateView(emptyView, true);
                break;

            case ERROR:
                animateView(errorView, true);
                break;

            case USER_NOT_LOGGED_IN:
                animateView(notLoggedInView, true);
                break;
        }
    }

    /**
     * Null views are ignored. The fade is started before the visibility change so that it plays on
     * the view.
     */
    private void animateView(View view, boolean visible) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the fragment is detached or the panel view was not found. The click mask
     * is animated on every call, but the panel only when its visibility actually changes.
     */
    public void setSortOptionsVisible(boolean visible) //show/hide the sort options
    {
        final Activity activity = getActivity();
        if ((activity != null)) {
            if((sortOptionsView != null)) {
                animateView(clickMask, visible);

                // Only animate if the animation is required.
                if ((visible || (sortOptionsView.getVisibility() != View.GONE))
                        && (!visible || (sortOptionsView.getVisibility() != View.VISIBLE))) {
                    sortOptionsView.startAnimation(AnimationUtils.loadAnimation(activity,
                            visible ? R.anim.slide_up : R.anim.slide_down));
                    sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

}
