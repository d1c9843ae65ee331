/*
 * Adapts ContextLoader to search-style loading: loadData calls the subclass's performSearch, which
 * reports back through deliverResults.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.models.Collection;
import com.cyrelor.reader.LoadResults.LoadResult;

/**
 * A loader whose subclasses fetch a Collection in performSearch and hand it to deliverResults.
 */
public abstract class ResultLoader extends ContextLoader<LoadResult> {

    public ResultLoader(Context context) {
        super(context);
    }

    protected abstract void performSearch();

    @Override
    protected void loadData() {
        performSearch();
    }

    /**
     * Wraps the collection and its hasItems flag in a LoadResult before delivering it.
     */
    protected void deliverResults(Collection collection, boolean hasItems) {
        deliverResult(LoadResults.of(collection, hasItems));
    }
}
