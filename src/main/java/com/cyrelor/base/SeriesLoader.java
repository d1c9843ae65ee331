/*
 * Fetches one series by id through the background API client and delivers a SeriesResult through
 * the ResultLoader base. On success, each work is linked back to its series and wrapped in a
 * WorkItem whose position is its index in the series. On failure, the result carries only the
 * error.
 */
package com.cyrelor.base;

import android.content.Context;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.ResultLoader;

import java.util.LinkedList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SeriesLoader extends ResultLoader<SeriesLoader.SeriesResult> {
    private final String seriesId;

    public SeriesLoader(Context context, String seriesId) {
        super(context);
        this.seriesId = seriesId;
    }

    @Override
    protected void load() {
        BackgroundApiClient.getInstance(getContext()).series(seriesId, new Callback<Series>() {
            @Override
            public void success(Series series, Response response) {
                deliverSeries(series);
            }

            @Override
            public void failure(RetrofitError error) {
                deliverResult(new SeriesResult(error));
            }
        });
    }

    /**
     * Builds the success result from the series returned by the client callback.
     */
    private void deliverSeries(Series series) {
        Context context = getContext();

        // Construct the work items list.
        LinkedList<WorkItem> works = new LinkedList<WorkItem>();
        // Positions follow list order: the third work gets position 2.
        for (int i = 0, count = series.works.size(); i < count; i++) {
            Work work = series.works.get(i);
            // Set before wrapping so the WorkItem's work can reach its series, which WorkItem
            // saves to ReaderPrefs when a download starts.
            work.series = series;
            works.add(new WorkItem(context, handler, i, work));
        }

        deliverResult(new SeriesResult(series, works));
    }

    /**
     * Class that wraps the result of asynchronous load in {@code SeriesLoader}.
     * If the request completed successfully, will contain the series and work
     * items.  Otherwise will be empty with the response error.
     */
    public static final class SeriesResult {
        /**
         * On success error is null; on failure series and works are null.
         */
        public final Series series;
        public final LinkedList<WorkItem> works;
        public final Throwable error;

        public SeriesResult(Series series, LinkedList<WorkItem> works) {
            this.series = series;
            this.works = works;
            this.error = null;
        }

        public SeriesResult(Throwable error) {
            this.series = null;
            this.works = null;
            this.error = error;
        }
    }
}
