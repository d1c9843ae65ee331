// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib, under the obfuscated member names the
// app calls), which is not served by Maven Central. It keeps the developer key and logs the
// tracking calls and in-app events to logcat.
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
    public static synchronized void b(String key) {
        devKey = key;
    }

    /** Sends the install / launch tracking for the application. */
    public static synchronized void a(Context context) {
        Log.i(TAG, "tracking: key=" + devKey + ", package=" + context.getPackageName());
    }

    /** Records an in-app event. */
    public static synchronized void a(Context context, String event, Map<String, Object> values) {
        String entry = event + " " + values;
        Log.i(TAG, "event: " + entry);
    }

    /** An activity came to the foreground. */
    public static void a(Activity activity) {
        Log.d(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    /** An activity left the foreground. */
    public static void b(Activity activity) {
        Log.d(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }
}
