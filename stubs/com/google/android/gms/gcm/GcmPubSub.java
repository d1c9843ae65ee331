// Stand-in for Google Cloud Messaging's GcmPubSub (com.google.android.gms.gcm), which is not served
// by Maven Central. A subscription is recorded on the device, in the "gcm_pubsub" preferences
// under the token, as a set of topics.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static GcmPubSub instance;

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub(context);
        }
        return instance;
    }

    /**
     * Subscribes the token to a topic of the form "/topics/name".
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // The topic is not checked here, while the real class rejects one not of the form
        // "/topics/name" and subscribes through the GCM server.
        Set<String> topics = new HashSet<String>(prefs.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet(registrationToken, topics).apply();
        Log.i("GcmPubSub", "subscribed to " + topic);
    }
}
