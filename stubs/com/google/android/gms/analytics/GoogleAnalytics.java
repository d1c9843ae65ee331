// Stand-in for Google Analytics' GoogleAnalytics class (obfuscated com.google.android.gms.analytics
// name a_2, as the app calls it), which is not served by Maven Central. It hands out one tracker
// per tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;

public final class a_2 {

    private static a_2 instance;

    private final HashMap<String, d> trackers = new HashMap<String, d>();

    private a_2() {
    }

    /** The process-wide instance. */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** The tracker for a tracking id, created on first use. */
    public synchronized d a(String trackingId) {
        d tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new d(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
