/*
 * Fetches search results for a query through BackgroundApiClient. It passes either the collection
 * or the error to ResultLoader's deliverResults or deliverError, and records analytics for each
 * outcome. setQuery lets SearchFragment reuse one loader and call forceLoad with a new query.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.core.util.Analytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchLoader extends ResultLoader {
    /**
     * Replaced by setQuery between loads. The callbacks read this field when they run.
     */
    private String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    /**
     * gets search results from the service
     */
    @Override
    protected void performSearch() {

        // The callbacks read query when the response arrives, so a setQuery call made in the
        // meantime changes the value sent to analytics.
        BackgroundApiClient.getInstance(getContext()).search(query, new Callback<Collection>() {
            @Override
            public void success(Collection collection, Response response) {
                deliverResults(collection, false);
                Analytics.getInstance().trackSearch(query);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The error goes to the loader's consumer first, and then the failure is tracked
                // along with the error's message.
                deliverError(retrofitError);
                Analytics.getInstance().trackSearchFailed(query, retrofitError.getLocalizedMessage());
            }
        });
    }

    public void setQuery(String query) {
        // Takes effect only on the next load, so the caller must force or restart one.
        this.query = query;
    }
}
