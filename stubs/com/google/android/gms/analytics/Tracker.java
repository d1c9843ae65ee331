// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which is not served by
// Maven Central. It keeps the current screen name and logs each hit to logcat.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name sent with the following hits. */
    public synchronized void setScreenName(String name) {
        screenName = name;
    }

    /** Sends one hit. */
    public synchronized void send(Map<String, String> params) {
        String entry = screenName + " " + params;
        Log.i(TAG, "hit: tid=" + trackingId + ", " + entry);
    }
}
