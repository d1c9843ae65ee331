/*
 * Declares how packaged content is read, by opening a path's index or one named file as a stream,
 * and how its loading is tracked. LoadStatus holds a load state, a progress value, a ready flag
 * and one AssetFlag per registered file name. Its setters only mark it changed, while AssetFlag
 * notifies its observers at once when its value changes. File names must be registered with
 * addEntries before setEntryReady can flip them, and observeEntry lets callers react to a single
 * file becoming ready.
 */
package com.cyrelor.base.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Provides access to assets.
 *
 */
public interface AssetProvider {
    InputStream openIndex(String path) throws IOException;

    InputStream openFile(String path, String file) throws IOException;

    LoadStatus getStatus(String id);

    final class LoadStatus extends Observable {

        /**
         * Shared status with progress 1, ready and COMPLETE, so isLoaded is true for any file name
         * and observeEntry answers at once.
         */
        public static final LoadStatus complete =
                new LoadStatus(1.0F, true, LoadState.COMPLETE);

        /**
         * Package-private constructor that always starts in INITIAL.
         */
        LoadStatus(float progress, boolean ready) {
            this.state = LoadState.INITIAL;
            this.progress = progress;
            this.ready = ready;
        }

        private LoadStatus(float progress, boolean ready, LoadState state) {
            this.state = state;
            this.progress = progress;
            this.ready = ready;
        }

        private LoadState state;
        private float progress;
        private boolean ready;

        private HashMap<String, AssetFlag> entries = new HashMap<String, AssetFlag>();
        private Throwable error;

        /**
         * Each setter calls setChanged only when the value really changes; none calls
         * notifyObservers, so observers hear nothing until something else notifies.
         */
        void setState(LoadState state) {
            if (this.state != state) {
                this.state = state;
                setChanged();
            }
        }

        public LoadState getState() {
            return state;
        }

        void setReady(boolean ready) {
            if (this.ready != ready) {
                this.ready = ready;
                setChanged();
            }
        }

        public boolean isReady() {
            return ready;
        }

        void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                setChanged();
            }
        }

        public float getProgress() {
            return progress;
        }

        /**
         * Names already present keep their existing flag, so registering a file again neither
         * resets it to not ready nor drops its observers.
         */
        synchronized void addEntries(Set<String> entries) {
            for (String entry : entries) {
                if (!this.entries.containsKey(entry)) {
                    this.entries.put(entry, new AssetFlag(false));
                }
            }
        }

        /**
         * COMPLETE overrides every per-file flag; otherwise an unregistered name is reported as
         * not loaded.
         */
        public synchronized boolean isLoaded(String file) {
            AssetFlag flag = entries.get(file);
            return state == LoadState.COMPLETE ||
                   (flag != null && flag.getValue());
        }

        /**
         * In COMPLETE the observer gets the shared SET flag once and is not subscribed; otherwise
         * it first gets the file's current flag as a replay, then is added to that flag, and
         * unknown names are ignored.
         */
        public synchronized void observeEntry(String file, Observer observer) {
            if (state == LoadState.COMPLETE) {
                observer.update(AssetFlag.SET, AssetFlag.SET);
            } else if (observer != null) {
                AssetFlag flag = entries.get(file);
                if (flag != null) {
                    observer.update(flag, flag);
                    flag.addObserver(observer);
                }
            }
        }

        /**
         * The file must already be registered by addEntries, since the map lookup is used
         * directly; a changed value notifies that flag's observers.
         */
        synchronized void setEntryReady(String file, boolean ready) {
            entries.get(file).setValue(ready);
        }

        /**
         * The state changes before the throwable is stored.
         */
        void setError(Throwable e) {
            setState(LoadState.ERROR);
            this.error = e;
        }

        public enum LoadState {
            //Setup Phase
            INITIAL,
            STARTED,

            //Load Phase
            WORK,
            SCRIPT,
            PAGES,
            ASSETS,

            //Terminal States
            CANCELED,
            ERROR,
            COMPLETE
        }

    }

    /**
     * Observable boolean for one file, shared between LoadStatus and its observers.
     */
    final class AssetFlag extends Observable {

        /**
         * Always-true flag passed to observers when a status is already COMPLETE.
         */
        public static final AssetFlag SET = new AssetFlag(true);

        AssetFlag(boolean value) {
            this.value = value;
        }

        private boolean value;

        void setValue(boolean value) {
            if (this.value != value) {
                this.value = value;
                setChanged();
                notifyObservers();
            }
        }

        public boolean getValue() {
            return value;
        }
    }
}
