package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is the fragment that appears when, from the reader-side, the end page is shown after approaching the
 * end of the book.
 */
public class EndPageFragment extends Fragment implements WorkItem.Listener, EndPageItemView.IntentListener {
    private static final String LOG_TAG="EndPageFragment";

    /**
     * State indicating that nothing of the end page is shown (swiped off to the right)
     */
    public static final int STATE_HIDDEN = 0;
    /**
     * State indicating that the "arrow" of the end page is shown to indicate that there is extra content on the
     * end page if swiped left
     */
    public static final int STATE_COLLAPSED = 1;
    /**
     * State indicating that the end page is fully shown
     */
    public static final int STATE_EXPANDED = 2;

    /**
     * Both keys are used for the arguments and for the saved state.
     */
    private static final String KEY_WORK = "work";
    private static final String KEY_STATE = "state";

    /**
     * The Work that this end-page is being shown for
     */
    private Work work;

    /**
     * The state of this end page - hidden, collapsed or fully expanded
     */
    private int pageState = STATE_HIDDEN;

    /**
     * The handler to deliver animations on
     */
    private Handler handler;

    /**
     * The models to use for viewing the "next work"/"related works"
     */
    private LinkedList<WorkItem> pageItems;
    /**
     * The views to show in the #endPageContainer
     */
    private LinkedList<EndPageItemView> itemViews;

    /**
     * The container that holds all the work items and the expansion arrow and title
     */
    public LinearLayout endPageContainer;
    /**
     * The "arrow" that is rotated according to the state of the end page
     */
    private ImageView arrowView;
    /**
     * A vertical textview to show the title of the current shown "page" (above the work items)
     */
    private VerticalTextView titleView;

    /**
     * downloadCount goes up in onDownloadStarted and down in onReady. canOpenReader is only
     * recomputed when a download starts.
     */
    private boolean canOpenReader=false;
    private int downloadCount=0;

    /**
     * Build a new end page fragment pre-configured with the provided {@link Work} (which must be
     * "wrapped" and contain either hasNext or hasRelated details)
     *
     * @param work The work to show the end-page for
     * @return A ready-to-use fragment
     */
    public static EndPageFragment newInstance(Work work) {
        // KEY_STATE is never put in the arguments, so reading it from them yields 0, which is
        // STATE_HIDDEN.
        EndPageFragment fragment = new EndPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_WORK, work);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_end_page, container, false);
        endPageContainer = (LinearLayout) view.findViewById(R.id.end_page);
        endPageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndPageClick();
            }
        });

        arrowView = (ImageView) view.findViewById(R.id.end_page_arrow);
        titleView = (VerticalTextView) view.findViewById(R.id.end_page_title);

        // used to delay animations
        handler = new Handler();

        Bundle args = getArguments();
        if (savedInstanceState != null) {
            work = savedInstanceState.getParcelable(KEY_WORK);
            pageState = savedInstanceState.getInt(KEY_STATE);
        } else if (args != null) {
            work = args.getParcelable(KEY_WORK);
            pageState = args.getInt(KEY_STATE);
        }

        // work must not be null here. A next work takes priority over related works, and only a
        // paid next work starts the purchase loader.
        if (work.hasNextWork()) {
            showNextWork();
            if (work.nextWork.paid) {
                initPurchaseLoader();
            }
        } else if (work.hasRelatedWork()) {
            showRelatedWorks();
        }

        // a new end page starts in fully collapsed state; a restored one keeps its saved state
        if (savedInstanceState == null) {
            pageState=STATE_COLLAPSED;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_WORK, work);
        outState.putInt(KEY_STATE, pageState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pageItems stays null when the work has neither a next nor a related work. In that case
        // resuming does nothing.
        if (pageItems != null) {
            // pageItems and itemViews are filled in the same order by addPageItem, so index ii
            // pairs a model with its view.
            for (int ii=0; ii<pageItems.size(); ii++) {
                // ensure any potential/possible purchase information is up to date
                WorkItem item=pageItems.get(ii);
                item.loadLastRead();
                itemViews.get(ii).update(item, null);
            }
            // A visible state is first reset to hidden without animation. It is then animated back
            // after 1000 ms, so the end page slides in on every resume.
            if(pageState==STATE_COLLAPSED || pageState==STATE_EXPANDED) {
                // we always start hidden and process downloads, etc.
                moveToState(STATE_HIDDEN, false);

                // then animate the state we should be in
                animateToState(pageState, true, 1000); // 1 second delay
            } else { // else, we're in the hidden state and should stay there

                moveToState(pageState, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // be sure to clean up our items and their listeners
        if (pageItems != null) {
            // Unbinds the views and detaches the WorkItems, so no callbacks reach a destroyed
            // fragment.
            releasePageItems();
        }
        // The purchase loader lives on the activity: its callbacks hold this fragment.
        getActivity().getLoaderManager().destroyLoader(1);
   }

    @Override
    public void onIntentReady(Intent intent) {
        // only go if we have a valid intent
        if (intent!=null) {
            // The parent activity is finished after the reader starts, so it does not remain under
            // the reader.
            startActivity(intent);

            Activity parent=getActivity();
            if(parent!=null) {
                parent.finish();
            }
        }
    }

    private void releasePageItems() {
        // Views are removed first, then unbound and dropped. Each WorkItem is detached, and work
        // and pageState are reset. Afterwards work is null, and onEndPageClick checks for that
        // before tracking.
        endPageContainer.removeAllViews();
        if (itemViews != null) {
            for (EndPageItemView view : itemViews) {
                view.unbind();
            }
            itemViews = null;
        }
        if (pageItems != null) {
            for(WorkItem item : pageItems) {
                item.detach();
            }
        }
        pageItems = null;
        work = null;

        // reset our state
        pageState = STATE_HIDDEN;
    }

    /**
     * This is how much of the end page stays visible in the collapsed state. For example, an arrow
     * width of 48, item padding of 16 and container padding of 8 leave 72 px on screen. itemViews
     * is only non-null after addPageItem added a view, so get(0) has an element.
     */
    public int computeOffset() {
        // the offset needs to be based on the work item view padding and the arrow size
        int offset;
        if (itemViews == null) {
            offset = arrowView.getWidth() + 30 + endPageContainer.getPaddingLeft(); // fallback when there are no item views
        } else {
            EndPageItemView view = itemViews.get(0);
            int arrowWidth = arrowView.getWidth();
            int itemPadding = view.getPaddingLeft();
            offset = arrowWidth + itemPadding + endPageContainer.getPaddingLeft();
        }
        return offset;
    }

    public int getPageState() {
        return pageState;
    }

    /**
     * If this object represents a {@link Work} with an associated #nextWork value, then
     * this will setup the end page to display it.
     */
    private void showNextWork() {
            titleView.setText(R.string.end_page_title_next);

        // The check keeps a second call from adding the next work twice.
        if (itemViews == null || itemViews.size() != 1) {
            addPageItem(work.nextWork, true);
        }
    }

    /**
     * If this object represents a {@link Work} with an associated list of #related works, then
     * this will setup the end page to display them
     */
    private void showRelatedWorks() {
            // show the title for the relatives
            titleView.setText(R.string.end_page_title_related);
            // make sure the container is shown
            endPageContainer.setVisibility(View.VISIBLE);

        // Related works are only added when no views exist yet, which prevents duplicates.
        if (itemViews == null || itemViews.size() <= 0) {
            for (Work subwork : work.related) {
                addPageItem(subwork, false);
            }
        }
    }

    private void addPageItem(Work subwork, boolean isNext) {
        // create the page items as necessary
        if (pageItems == null) {
            pageItems=new LinkedList<>();
        }
        if(itemViews==null) {
            itemViews=new LinkedList<>();
        }

        // This fragment is the listener for each item, so download, purchase and ready callbacks
        // arrive here.
        WorkItem pageItem=new WorkItem(getActivity(), handler, 0, subwork);
        pageItem.setListener(this);
        pageItems.add(pageItem);

        // always inflate since things will have been properly removed
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated without attaching and added explicitly below, so the same view is
        // the one bound and tracked in itemViews.
        EndPageItemView pageItemView = (EndPageItemView) inflater.inflate(R.layout.view_end_page_item, endPageContainer, false);
        pageItemView.bind(pageItem, subwork, isNext, this);
        itemViews.add(pageItemView);
        endPageContainer.addView(pageItemView);
    }

    private void initPurchaseLoader() {
        Activity activity = getActivity();
        if (activity != null) {
            // kick-off our loader
            LoaderManager mgr = activity.getLoaderManager();
            // Loader id 1 lives on the activity's LoaderManager. onActionRequired and
            // onActivityResult look the loader up by the same id, so the three must stay in sync.
            mgr.initLoader(1, null, new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {
                @Override
                public void onLoadFinished(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
                    handleLoadFinished(loader, data);
                }

                @Override
                public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
                    return createIabLoader(id, args);
                }

                public void handleLoadFinished(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
                    onIabLoadFinished(loader, data);
                }

                @Override
                public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
                    onIabLoaderReset(loader);
                }
            });
        }
    }

    private Loader<BillingManager.BillingResult> createIabLoader(int id, Bundle args) {
        Log.v(LOG_TAG, "onCreateIabLoader: work.nextWork.id =" + work.nextWork.id);
        // The map stays empty when the next work is free or no matching SKU is found.
        // BillingManager still receives it.
        Map<String, Set<String>> skuLookup = new HashMap<>();
        Work nextWork = work.nextWork;
        if (nextWork.paid && !nextWork.isFree()) {
            // we only care about the SKU that we want to purchase
            String sku = BillingManager.findSku(nextWork.id, nextWork.skus);
            if (sku != null) {
                // The chosen SKU maps to the set of all SKUs of the work, all lower-cased with
                // Locale.US as onIabLoadFinished looks them up.
                Set<String> skus = new HashSet<>();
                for (String workSku : nextWork.skus) {
                    skus.add(workSku.toLowerCase(Locale.US));
                }
                skuLookup.put(sku.toLowerCase(Locale.US), skus);
            }
        }
        return new BillingManager(getActivity(), skuLookup);
    }

    private void onIabLoadFinished(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
        Log.v(LOG_TAG,"onIabLoadFinished: work.nextWork.id ="+work.nextWork.id);
        // On an error, every item is reset instead of receiving SKU details.
        if (data.error == null) {
            for (WorkItem item : pageItems) {

                // deliver the purchase information to the item
                for (String sku : item.work.skus) {
                    // iab processing needs lower-case SKUs
                    String key=sku.toLowerCase(Locale.US);
                    // Keys are lower-cased with Locale.US, so the device locale's case rules
                    // cannot change a key.
                    if (data.statuses.containsKey(key)) {
                        item.putSku(key, data.statuses.get(key));
                    }
                }
            }
        } else {
            for(WorkItem item : pageItems) {
                item.reset();
                Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onIabLoaderReset(Loader<BillingManager.BillingResult> loader) {
    }

    @Override
    public void onReady(Work work) {
        Log.i(LOG_TAG, "onReady");
        // This pairs with the increment in onDownloadStarted.
        downloadCount--;
        Activity activity = getActivity();
        // The reader opens only if a single download was running at the last start, the fragment
        // is attached, and the script status for the work exists.
        if(canOpenReader && activity!=null && ScriptProvider.getInstance().getStatus(work.id)!=null) {
            Intent intent = ReaderActivity.newIntent(activity, work.id, work.rightToLeft);
            onIntentReady(intent); // let the fragment do the runtime stuff
        }
    }

    /**
     * Called by the WorkItem associated with this {@link android.app.Fragment} when a download has started but
     * before that download is completed. The reader is only opened on completion while no more than one
     * download is running.
     *
     * @param workId The id of the work being downloaded
     */
    @Override
    public void onDownloadStarted(String workId) {
        Log.i(LOG_TAG, "onDownload");
        downloadCount++;
        // For example, a first start gives a count of 1, which is true. A second overlapping start
        // gives 2, which is false and stays false until another start recomputes it.
        canOpenReader=downloadCount<=1;
    }

    @Override
    public void onActionRequired(WorkItem item, BaseItemObservable.ResultCallback callback) {
        Activity activity=getActivity();
        if(activity!=null) {
            Work work = item.work;
            Log.i(LOG_TAG, "onPurchase: work.id = " + work.id);

            // proceed with the purchase - but forward it to our loader to get our IabHelper
            // retrieve the loader
            BillingManager iabLoader = (BillingManager) activity.getLoaderManager().getLoader(1);
            // Without the purchase loader the callback is told there is no result.
            if (iabLoader == null) {
                callback.onNoResult();
            } else {
                iabLoader.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
            }
        }
    }

    @Override
    public void onSubscriptionLimitReached(final Work work, int limit) {
        // isAdded guarantees getActivity is non-null for the dialog context.
        if (isAdded()) { // we are attached to an activity
            final Context context = getActivity();

            ContextThemeWrapper dialogContext = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
            new AlertDialog.Builder(dialogContext)
                    .setTitle(context.getString(R.string.error_download, work.name))
                    .setMessage(context.getString(R.string.error_subscription, limit))
                    .setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // open My Books on tab 2
                            Intent intent=new Intent(context, MyBooksActivity.class);
                            intent.putExtra("extra_start_tab", 2);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    @Override
    public void onUnavailable(final Work work) {
        // Posting to the main looper puts the dialog on the UI thread, whichever thread calls
        // this. A fragment detached meanwhile shows nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                Context context = getActivity();
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create().show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // proceed with the purchase - but forward it to our loader to get our IabHelper
        // retrieve the loader
        BillingManager iabLoader = (BillingManager) getActivity().getLoaderManager().getLoader(1);
        if (iabLoader == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // A purchase result handled by the billing loader expands the end page. Any other
            // result goes to the default handling.
            if(iabLoader.handleActivityResult(requestCode, resultCode, data)) {
                moveToState(STATE_EXPANDED, true);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Toggles the end page between the collapsed and the expanded state when it is clicked
     */
    private void onEndPageClick() {
        // we can cycle back and forth between fully collapsed and fully revealed
        if(pageState==STATE_EXPANDED) {
            moveToState(STATE_COLLAPSED, true);
            // if this page still has a Work reference, provide tracking information
            if (work != null) {
                Analytics.getInstance().trackEndPageCollapsed(work.id);
            }
        } else if(pageState==STATE_COLLAPSED) {
            moveToState(STATE_EXPANDED, true);
            // if this page still has a Work reference, provide tracking information
            if (work != null) {
                Analytics.getInstance().trackEndPageExpanded(work.id);
            }
        }
    }

    /**
     * Rotates the arrow to 90 degrees
     */
    public void rotateArrowDown() { // hidden or collapsed
        // 90 degrees is used for both the hidden and the collapsed state.
        arrowView.setRotation(90);
    }

    /**
     * Rotates the arrow to 270 degrees
     */
    public void rotateArrowUp() {
        // 270 degrees is used only for the expanded state.
        arrowView.setRotation(270);
    }

    /**
     * Moves the end page to the given state without delay
     * @param state The new state to move to
     * @param animate Whether the transition should be animated or not
     */
    public void moveToState(int state, boolean animate) {
        // A delay of 0 still posts through the handler, so the state changes on a later pass of
        // the message loop, not during this call.
        animateToState(state, animate, 0);
    }

    /**
     * Method responsible for animating the end-page into and out of view
     * @param state The new state to animate to
     * @param animate Whether the transition should be animated or not
     * @param delay the duration of the delay (in milliseconds) to use before starting the animation
     */
    public void animateToState(final int state, final boolean animate, long delay) {
        // This does nothing before the view is created or after it is gone.
        if (endPageContainer != null) {
            final View view = getView();
            if (view != null) {
                // delay the animation by the prescribed amount (if appropriate)
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        int visibility=View.VISIBLE;
                        int offset;
                        // Width, offset and pageState are all read or set when the runnable runs.
                        // Until the delay passes, getPageState reports the previous state.
                        int width = view.getWidth();
                        int computedOffset = computeOffset();
                        // set the page state as appropriate - this should be ensured
                        // to be the proper state either way
                        pageState=state;

                        switch (state) {
                            case STATE_HIDDEN:
                                // For example, with a width of 1080 and a computed offset of 72,
                                // hidden translates by 1080, collapsed by 1008 and expanded by 0.
                                offset = width;
                                visibility = View.INVISIBLE;
                                rotateArrowDown();
                                break;

                            case STATE_COLLAPSED:
                                offset = width - computedOffset;
                                rotateArrowDown();
                                break;

                            case STATE_EXPANDED:
                                rotateArrowUp();
                                // fall through
                            default:
                                offset = 0;
                                break;
                        }
                        if (animate) {
                            // The animation runs for 200 ms. Without animation the translation
                            // jumps straight to the target.
                            endPageContainer.animate().setDuration(200).translationX(offset);
                        } else {
                            endPageContainer.setTranslationX(offset);
                        }
                        // use visibility as a flag to ensure that we don't receive click callbacks
                        // while we're off the screen.
                        endPageContainer.setVisibility(visibility);
                    }
                }, delay);
            }
        }
    }

}
