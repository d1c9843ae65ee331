// Stand-in for the AppsFlyer SDK's static AppsFlyerLib calls, as the app makes them; the attribution
// service can't be had here. It keeps the developer key and logs the tracking calls and in-app
// events to logcat.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static String devKey;

    private AppsFlyerLib() {
    }

    /** Sets the developer key. */
    public static synchronized void setAppsFlyerKey(String key) {
        devKey = key;
    }

    /** Sends the install / launch tracking for the application. */
    public static synchronized void sendTracking(Context context) {
        Log.i(TAG, "tracking: key=" + devKey + ", package=" + context.getPackageName());
    }

    /** Records an in-app event. */
    public static synchronized void trackEvent(Context context, String event, Map<String, Object> values) {
        // Unlike the SDK, the event goes nowhere but the log, with the values printed through the
        // map's toString.
        String entry = event + " " + values;
        Log.i(TAG, "event: " + entry);
    }

    /** An activity came to the foreground. */
    public static void onActivityResume(Activity activity) {
        Log.d(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    /** An activity left the foreground. */
    public static void onActivityPause(Activity activity) {
        Log.d(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }
}
