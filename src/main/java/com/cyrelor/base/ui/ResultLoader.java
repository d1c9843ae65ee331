/*
 * Loader base for results that a subclass's load produces and reports back through deliverResult.
 * The last result is cached and delivered again on start, and a force load clears it so load runs
 * again. Delivery to listeners is posted to a Handler on the thread that built the loader, so it
 * happens on that thread even when deliverResult is called from another.
 */
package com.cyrelor.base.ui;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;

public abstract class ResultLoader<D> extends Loader<D> {

    private D result = null;
    private boolean loading = false;
    protected Handler handler;

    public ResultLoader(Context context) {
        super(context);
        // Bound to the looper of the constructing thread, which must have one.
        handler = new Handler();
    }

    protected abstract void load();

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (result != null) {
            deliverResult(result);
        }

        // load is expected to end by calling deliverResult, which clears loading.
        if (takeContentChanged() || result == null) {
            loading = true;
            load();
        }
    }

    @Override
    public void deliverResult(final D data) {
        loading = false;
        if (!isReset()) {
            result = data;
            if (isStarted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ResultLoader.super.deliverResult(data);
                    }
                });
            }
        }
    }

    @Override
    protected void onStopLoading() {
        // Only clears the flag; a running load is not cancelled, and its result is still cached.
        loading = false;
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // Dropping the cache makes onStartLoading call load rather than deliver the old value
        // again.
        result = null;
        onStartLoading();
    }

    @Override
    protected void onReset() {
        loading = false;
        super.onReset();
        onStopLoading();
        result = null;
    }
}
