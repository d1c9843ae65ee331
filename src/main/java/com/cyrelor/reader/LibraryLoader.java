/*
 * Builds the library result on a worker thread by matching the subscription cache's work ids
 * against the subscribed works stored on the device. Matching happens only when the purchase
 * config is enabled and the cache reports a subscription. In every other case, and when the id
 * list is empty, the result is LoadResults.of(null, true). Matched works are grouped and sorted by
 * BookCollectionBuilder using the sort type fixed at construction.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.ContextLoader;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.userdata.SeriesData;
import com.cyrelor.reader.LoadResults.LoadResult;

import java.util.LinkedList;
import java.util.List;

public class LibraryLoader extends ContextLoader<LoadResult> {

    /**
     * Fixed for this loader instance. LibraryFragment changes the sort by restarting the loader,
     * which creates a new instance.
     */
    private int sortType;

    public LibraryLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    /**
     * This is where the bulk of our work is done and runs on a worker thread
     */
    @Override
    public LoadResult loadInBackground() {
        return loadLibrary();
    }

    public LoadResult loadLibrary() {
        LoadResult subscribedLoadResult;

        Context context = getContext();
        // The cache may be null, and a null cache is treated as not subscribed below.
        SeriesData subscriptionCache = ((Application)context.getApplicationContext()).getSubscriptionCache();

        PurchaseConfig config = PurchaseConfig.getInstance(context);
        boolean isConfigReady = (config != null) && config.isEnabled();
        boolean isSubscribed = (subscriptionCache != null) && subscriptionCache.isSubscribed();
        if (isConfigReady && isSubscribed) {
            // need subscription cache and work cache

            ScriptProvider scriptProvider = ScriptProvider.getInstance();
            LinkedList<Work> workList = scriptProvider.getSubscribedWorksOnDevice();

            List<String> subscribedWorks = subscriptionCache.getSubscribedWorkIds();
            // An empty id list skips matching and yields the same null result as the
            // not-subscribed case.
            if (!subscribedWorks.isEmpty()) {
                LinkedList<Work> filteredWorkList = new LinkedList<>();
                // Ids drive the outer loop, so the result follows the cache's id order. For
                // example, ids [b, a] and device works [a, b] give [b, a]. Ids with no downloaded
                // work are dropped, and a repeated id adds its work again.
                for (String workId : subscribedWorks) {
                    for (Work work : workList) {
                        // has work downloaded?
                        if (StringUtils.translate(work.id).equals(workId)) {
                            filteredWorkList.add(work);
                        }
                    }
                }
                subscribedLoadResult = LoadResults.of(BookCollectionBuilder.buildGroupedCollection(filteredWorkList, getContext(), sortType), true);


            } else {
                subscribedLoadResult = LoadResults.of(null, true);
            }
        } else {
            subscribedLoadResult = LoadResults.of(null, true);
        }

        return subscribedLoadResult;
    }
}
