// Stand-in for Google Analytics' GoogleAnalytics class (com.google.android.gms.analytics), which is
// not served by Maven Central. It hands out one tracker per tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    /** The process-wide instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker for a tracking id, created on first use. */
    public synchronized Tracker newTracker(String trackingId) {
        // Reuses the tracker kept for the id, while Google Analytics makes a new Tracker on every
        // call.
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
