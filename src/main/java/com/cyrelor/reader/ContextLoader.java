package com.cyrelor.reader;

import android.content.Context;
import android.content.Loader;

/**
 * A loader whose work is asynchronous by itself (an API call with callbacks): loadData starts it,
 * and the callbacks hand the outcome to deliverResult or deliverError. The last result is kept in
 * data and delivered again each time the loader starts.
 */
public abstract class ContextLoader<D> extends Loader<D> {

    protected D data;

    public ContextLoader(Context context) {
        super(context);
    }

    protected abstract void loadData();

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        loadData();
    }

    @Override
    public void deliverResult(D result) {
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
        data = null;
    }
}
