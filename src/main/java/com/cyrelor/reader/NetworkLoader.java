/*
 * Fixes the result type to LoadResult, the type that ContextLoader.deliverError casts its error
 * result to.
 */
package com.cyrelor.reader;

import android.content.Context;

/**
 * A loader of a list from an API request: loadData starts the request, whose callbacks hand the
 * outcome to deliverResult, or a failure to deliverError.
 */
public abstract class NetworkLoader extends ContextLoader<LoadResults.LoadResult> {

    public NetworkLoader(Context context) {
        super(context);
    }
}
