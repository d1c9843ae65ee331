// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which is not served by
// Maven Central. It keeps the configured key and session state and logs each event to logcat.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;
    private static String apiKey;
    private static int sessionCount = 0;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Ignored here, while in the Flurry SDK this switches location reporting on or off.
     */
    public static void setReportLocation(boolean report) {
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void onStartSession(Context context) {
        sessionCount++;
        log("session start: key=" + apiKey + ", open sessions=" + sessionCount);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessionCount > 0) {
            sessionCount--;
        }
        log("session end: open sessions=" + sessionCount);
    }

    public static synchronized void logEvent(String event, Map<String, String> parameters) {
        String entry = parameters == null ? event : event + " " + parameters;
        log("event: " + entry);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
