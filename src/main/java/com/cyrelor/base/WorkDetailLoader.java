/*
 * Fetches a single work by id through the background API client and delivers a WorkResult through
 * the ResultLoader base. On success, the work is wrapped in a WorkItem at position 0 using the
 * loader's handler. On failure, the result carries only the error.
 */
package com.cyrelor.base;

import android.content.Context;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.ResultLoader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorkDetailLoader extends ResultLoader<WorkDetailLoader.WorkResult> {
    private final String workId;

    public WorkDetailLoader(Context context, String workId) {
        super(context);
        this.workId = workId;
    }

    @Override
    protected void load() {
        BackgroundApiClient.getInstance(getContext()).work(workId, new Callback<Work>() {
            @Override
            public void success(Work work, Response response) {
                handleWork(work, response);
            }

            public void handleWork(Work work, Response response) {
                Context context = getContext();
                // Position 0, since this result holds a single item.
                WorkItem item = new WorkItem(context, handler, 0, work);
                deliverResult(new WorkResult(work, item));
            }

            @Override
            public void failure(RetrofitError error) {
                // Retrofit errors, including network failures, become an error-only result with
                // work and item null.
                deliverResult(new WorkResult(error));
            }
        });
    }

    /**
     * Class that wraps the result of asynchronous load in {@code WorkDetailLoader}.
     * If the request completed successfully, will contain the work and work
     * item.  Otherwise will be empty with the response error.
     */
    public static final class WorkResult {
        public final Work work;
        public final WorkItem item;
        public final Throwable error;

        public WorkResult(Work work, WorkItem item) {
            this.work = work;
            this.item = item;
            this.error = null;
        }

        public WorkResult(Throwable error) {
            this.work = null;
            this.item = null;
            this.error = error;
        }
    }
}
