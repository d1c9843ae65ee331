/*
 * Loader base that keeps the last delivered result and hands it back at once on start. It starts a
 * background load when content has changed or nothing is cached, and isLoading reports whether a
 * load is under way.
 */
package com.cyrelor.base.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class ContextLoader<D> extends AsyncTaskLoader<D> {

    private D data = null;
    private boolean loading = false;

    public ContextLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            loading = true;
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        loading = false;
        // A result that arrives after reset is dropped; while the loader is stopped the result is
        // cached but not delivered.
        if (!isReset()) {
            this.data = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onStopLoading() {
        loading = false;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        loading = false;
        super.onReset();
        onStopLoading();
        // Clearing the cache makes the next start load again.
        data = null;
    }

    public boolean isLoading() {
        return loading;
    }
}
