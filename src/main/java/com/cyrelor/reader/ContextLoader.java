/*
 * Caches a loader's last result and moves results from background callbacks onto the main thread
 * before the Loader base class sees them. Subclasses start work in loadData and report through
 * deliverResult or deliverError, which both fill the same cache that each start delivers again.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;
import android.os.Looper;

/**
 * A loader whose work is asynchronous by itself (an API call with callbacks): loadData starts it,
 * and the callbacks hand the outcome to deliverResult or deliverError. The last result is kept in
 * data and delivered again each time the loader starts.
 */
public abstract class ContextLoader<D> extends Loader<D> {

    protected D data;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ContextLoader(Context context) {
        super(context);
    }

    protected abstract void loadData();

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // A cached result is shown first and still refreshed when takeContentChanged reports a
        // change; with no cache, the load always starts.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        loadData();
    }

    @Override
    public void deliverResult(final D result) {
        // The API calls back on its own threads: the result is handed on on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs again on the main thread, where the looper check now fails and the
                    // storing branch below runs.
                    deliverResult(result);
                }
            });
            return;
        }
        // Results after a reset are dropped. While stopped, they are kept but not delivered.
        if (!isReset()) {
            data = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }
    }

    /**
     * Every loader of this kind delivers a LoadResult, which carries the error.
     */
    @SuppressWarnings("unchecked")
    protected void deliverError(Throwable error) {
        deliverResult((D) LoadResults.error(error));
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next onStartLoading load again instead of delivering an old
        // result.
        data = null;
    }
}
