/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the Crashlytics kit and is not
 * served by Maven Central. It logs the kits it is started with; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Starts the given kits for the application of the given context.
     */
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        // A new object on each call, while the real Fabric.with returns one shared instance.
        return new Fabric();
    }
}
