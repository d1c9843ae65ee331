package com.cyrelor.base.service;

import android.content.Intent;
import android.preference.PreferenceManager;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    private static final String logTag = InstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        // The new token has not been sent yet.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", false).commit();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The work runs in RegistrationIntentService, on that service's worker thread.
        startService(intent);
    }
}
