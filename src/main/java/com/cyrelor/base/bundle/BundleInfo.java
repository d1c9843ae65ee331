package com.cyrelor.base.bundle;

import com.cyrelor.base.element.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Describes a loaded bundle by its name, first and last page, pages keyed by id, previous and next
 * page links, the page order, a per-page StateRelay and any load failure. StateRelay carries a
 * page's active and paused flags and notifies its observers right away on each real change. It can
 * also observe an AssetProvider.AssetFlag and copy that flag's value into paused.
 */
public interface BundleInfo {
    String getName();
    String getFirstPage();

    String getLastPage();
    boolean isLoaded();

    HashMap<String, Page> getPages();
    HashMap<String, String> getPreviousPages();
    HashMap<String, String> getNextPages();
    HashMap<String, StateRelay> getPageInfos();
    ArrayList<String> getOrder();

    Throwable getFailure();

    /**
     * Holds per-page active and paused flags plus the page key and its parameters; both setters
     * notify only on an actual change.
     */
    final class StateRelay extends Observable implements Observer {

        public StateRelay(String key, HashMap<String, String> parameters) {
            this.key = key;
            this.parameters = parameters;
        }

        private boolean active = false;
        private boolean paused = false;
        public final String key;
        public final HashMap<String, String> parameters;

        public void setActive(boolean active) {
            if (this.active != active) {
                this.active = active;
                setChanged();
                notifyObservers();
            }
        }

        public boolean isActive() {
            return active;
        }

        public void setPaused(boolean paused) {
            if (this.paused != paused) {
                this.paused = paused;
                setChanged();
                notifyObservers();
            }
        }

        public boolean isPaused() {
            return paused;
        }

        @Override
        public void update(Observable observable, Object o) {
            if (observable instanceof AssetProvider.AssetFlag) {
                AssetProvider.AssetFlag flag = (AssetProvider.AssetFlag) observable;
                setPaused(flag.getValue());
                flag.deleteObserver(this);
            }
        }
    }
}
