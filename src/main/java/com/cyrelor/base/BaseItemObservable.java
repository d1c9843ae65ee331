/*
 * Declares an abstract Observable that also observes other Observables, plus two callback
 * contracts: ResultCallback for per-id billing results, refresh, or no result, and LoadingCallback
 * for load start, empty and error states.
 */
package com.cyrelor.base;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseItemObservable extends Observable implements Observer {

    public interface ResultCallback {
        public void onResult(final String id,
                             final BillingManager.ItemResult result);
        public void onRefresh();
        public void onNoResult();

    }

    public interface LoadingCallback {
        void onLoadStarted();
        void onEmpty();
        void onError();
    }
}
