// Stand-in for Google Play services' GoogleApiAvailability (obfuscated com.google.android.gms.common
// name b, as the app calls it), which is not served by Maven Central. Play services are answered
// as available (result 0), so there is never an error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class b {

    private static final int SUCCESS = 0;

    private static b instance;

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /** Whether Play services are available: 0 when they are. */
    public int a(Context context) {
        return SUCCESS;
    }

    /** Whether the user can resolve the error; no error of this stand-in can be resolved. */
    public boolean a(int errorCode) {
        return false;
    }

    /** The dialog that resolves the error; there is none. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
