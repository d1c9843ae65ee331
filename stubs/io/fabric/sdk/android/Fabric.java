/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the Crashlytics kit and is not
 * served by Maven Central. It keeps the kits it was started with and logs them; nothing is sent
 * anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric instance;

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, List<Object> kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Starts the given kits for the application of the given context.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        instance = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
        for (Object kit : kits) {
            Log.i(TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return instance;
    }
}
