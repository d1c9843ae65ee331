// Stand-in for Google Cloud Messaging's GcmListenerService (com.google.android.gms.gcm), which is
// not served by Maven Central. Like the real one it is a Service: a message is delivered by
// starting it with an intent whose extras are the message data and whose "from" extra is the
// sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called for each message received.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data == null) {
                data = new Bundle();
            }
            String from = data.getString("from");
            data.remove("from");
            // Runs on the main thread here, while the real service calls onMessageReceived on a
            // background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
