package com.cyrelor.base.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.PreferenceHelper;
import com.cyrelor.base.notifications.ItemNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM pushes and turns each one into either an item notification or a plain system
 * notification.
 */
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    private static final String logTag = GcmListenerService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d(logTag, "Data: " + data);

        // When remote notifications are turned off in preferences, the message is only logged and
        // then dropped.
        if (PreferenceHelper.isRemoteNotificationsEnabled(this)) {

            showNotification(data);
        }
    }

    /**
     * Show a notification.
     *
     * @param data the remote notification data.
     */
    private void showNotification(Bundle data) {

        String defaultMessage = Application.appProperties.getDefaultNotificationMessage();

        // A tap opens the app's launcher screen.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        Context applicationContext = getApplicationContext();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT means the tap intent works once and every call asks
        // for the same PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Both fall back to the configured default message when the key is absent.
        String message = data.getString("message", defaultMessage);
        String title = data.getString("alert", defaultMessage);

        String deepLink;

        try {
            // a missing payload falls back to the plain notification below
            deepLink = new JSONObject(data.getString("extra", "")).getString("deepLink");

            String[] segments = deepLink.split("/");

            // A deep link with three or fewer segments shows no notification at all, and neither
            // does a null ItemNotification.
            if (segments.length > 3) {

                ItemNotification itemNotification = ItemNotification.create(applicationContext, "remote", segments[3], segments[2], title);

                if (itemNotification != null)
                    itemNotification.start();
            }

        } catch (JSONException e) {

            Log.w(logTag, "Payload is not well formed or no deepLink: ", e);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(AppResources.DrawableIds.stat_notify_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed ID 0 makes each new plain notification replace the previous one.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
