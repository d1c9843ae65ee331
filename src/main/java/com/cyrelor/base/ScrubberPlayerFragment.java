/*
 * Adds a scrubber strip of page items to the PlayerFragment reader. onCreateView inflates the
 * layout, passes the content and control views to the base setup, and turns a tap on a scrubber
 * item into a crossfade load of that page. onActivityCreated starts a loader that reads Work
 * metadata through the ScriptProvider singleton; the result is stored in workData and decides
 * motionBook. When the base reports the script loaded, onWorkLoaded either marks every page item
 * paused (download complete) or subscribes each item to download progress, then hands the items
 * and page order to the scrubber. Showing and hiding the controls is tracked in analytics.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.bundle.BundleInfo.StateRelay;
import com.cyrelor.base.bundle.ReaderState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.ContextLoader;
import com.cyrelor.base.views.ScrubberView;

import java.io.IOException;
import java.util.HashMap;

public class ScrubberPlayerFragment extends PlayerFragment {
    private ScrubberView scrubberView;
    /**
     * Set from the loader result; null if loading failed. This is separate from the inherited work
     * field used in onWorkLoaded.
     */
    public Work workData;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assetProvider = ScriptProvider.getInstance();
        
        View contentView = inflater.inflate(R.layout.fragment_scrubber_player, container, false);
        View controlsView = contentView.findViewById(R.id.fullscreen_content_controls);
        scrubberView = (ScrubberView) contentView.findViewById(R.id.scrubber);
        
        super.setupViews(contentView, controlsView);
        
        // A tap on a scrubber item jumps to that item's page.
        scrubberView.setOnItemClickListener(new ScrubberView.ScrubberListener() {
            @Override
            public void onItemClick(StateRelay item) {
                selectItem(item);
            }
        });
        
        return contentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        
        LoaderManager loaderManager = getLoaderManager();
        final ScriptProvider provider = ScriptProvider.getInstance();
        // If a loader with id 2 already exists for this fragment's LoaderManager, it is reused and
        // its last result is delivered again instead of starting a new load.
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Work>() {
            @Override
            public Loader<Work> onCreateLoader(int loaderId, Bundle args) {
                // The activity is captured as the loader's Context when the callbacks are created.
                return new WorkLoader(activity, workId, provider);
            }
    
            @Override
            public void onLoadFinished(Loader<Work> loader, Work data) {
                deliverWork(loader, data);
            }
            
            public void deliverWork(Loader<Work> loader, Work data) {
                applyWork(data);
            }
    
            @Override
            public void onLoaderReset(Loader<Work> loader) { }
        });
    }
    
    /**
     * A null work or missing features leaves motionBook false; only features.motion set to true
     * enables it.
     */
    protected void applyWork(Work work) {
        this.workData = work;
        Features features = (work != null) ? work.features : null;
        this.motionBook = (features != null && features.motion);
    }
    
    
    /**
     * The display controller is reset before the selected page, found by the item's key, is loaded
     * with a crossfade.
     */
    private void selectItem(StateRelay item) {
        displayController.reset();
        loadPage(item.key, Transition.CROSSFADE);
    }
    
    /**
     * The scrubber's provider is set again, and the event tracked, only when the base class
     * reports that the controls were actually shown.
     */
    @Override
    protected boolean showControls() {
        boolean shown = false;
        if (super.showControls()) {
            scrubberView.setScriptProvider(ScriptProvider.getInstance());
            Analytics.getInstance().trackControlsShown();
            shown = true;
        }
        return shown;
    }
    
    /**
     * Hiding is tracked only when the base class reports that the controls were actually hidden.
     */
    @Override
    protected boolean hideControls() {
        boolean hidden = false;
        if (super.hideControls()) {
            Analytics.getInstance().trackControlsHidden();
            hidden = true;
        }
        return hidden;
    }
    
    /**
     * The base handling runs first. The scrubber is filled only when loading did not fail and the
     * fragment is still attached to an activity.
     */
    @Override
    protected void onWorkLoaded(BundleInfo scriptInfo) {
        super.onWorkLoaded(scriptInfo);

        if (scriptInfo.getFailure() != null) {
            return;
        }
        
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        HashMap<String, StateRelay> items = scriptInfo.getPageInfos();
        
        // Without a status for this work, the items cannot follow progress, so the user sees an
        // error and the scrubber is left unfilled.
        LoadStatus status = ScriptProvider.getInstance().getStatus(workId);
        if (status == null) {
            Log.e("ScrubberPlayerFragment", "onScriptLoadFinished: no downloadStatus, something is not right workId=" + workId);
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logError("no-download-status", null);
            return;
        }
        
        // A finished download sends no further progress, so every item is marked paused. Otherwise
        // each item observes the status entry under its own key.
        if (status.getState() == LoadState.COMPLETE) {
            for (StateRelay info : items.values()) {
                info.setPaused(true);
            }
        } else {
            for (StateRelay info : items.values()) {
                status.observeEntry(info.key, info);
            }
        }
        
        // work here is the inherited BundleInfo; getOrder() is null when the bundle is invalid.
        scrubberView.setScrubberItems(items, work.getOrder(), rightToLeft);
    }
    
    @Override
    protected void onPageDataLoaded(ReaderState pageData) {
        // Neighbor pages are passed to the scrubber only for page data loaded without error.
        super.onPageDataLoaded(pageData);
        if (pageData.getError() == null) {
            scrubberView.setNeighbors(workId, work.getLastPage(), history, this.pageData.getPageNames());
        }
    }
    
    @Override
    protected Intent createShareIntent() {
        return null;
    }
    
    /**
     * Reads the Work for workId off the UI thread. An IOException is logged and gives null, which
     * applyWork treats as having no motion.
     */
    private static final class WorkLoader extends ContextLoader {
        final String workId;
        final ScriptProvider scriptProvider;
        
        @Override
        public Object loadInBackground() {
            return load();
        }
        
        public WorkLoader(Context context, String workId, ScriptProvider scriptProvider) {
            super(context);
            this.workId = workId;
            this.scriptProvider = scriptProvider;
        }
        
        public Work load() {
            Work work = null;
            try {
                work = scriptProvider.getWork(workId);
            } catch (IOException e) {
                Log.w("ScrubberPlayerFragment", "work data load failed", e);
            }
            return work;
        }
    }

}
