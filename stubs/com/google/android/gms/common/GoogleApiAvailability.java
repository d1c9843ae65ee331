// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which
// is not served by Maven Central. Play services are answered as available (result 0), so there is
// never an error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final int SUCCESS = 0;

    private static GoogleApiAvailability instance;

    public static synchronized GoogleApiAvailability getInstance() {
        if (instance == null) {
            instance = new GoogleApiAvailability();
        }
        return instance;
    }

    /** Whether Play services are available: 0 when they are. */
    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** Whether the user can resolve the error; no error of this stand-in can be resolved. */
    public boolean isUserResolvableError(int errorCode) {
        // Always false here, whatever the code, while the real class answers true for codes such
        // as SERVICE_MISSING.
        return false;
    }

    /** The dialog that resolves the error; there is none. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
