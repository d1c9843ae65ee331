/*
 * Obtains a GCM registration token for the configured sender ID, reports it to the backend and
 * subscribes it to the app's topics, all on the IntentService worker thread. The shared preference
 * "sentTokenToServer" ties the steps together: sendTokenToServer only calls the server while it is
 * false, the server's success callback sets it, and each failure path clears it so a later run
 * tries again. Whatever happens, every run ends with a local "registrationComplete" broadcast.
 */
package com.cyrelor.base.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.BackgroundApiClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {

    private static final String logTag = RegistrationIntentService.class.getSimpleName();

    // A list of topics for this app and user.
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {

        // The name is used for the IntentService worker thread.
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {

            String senderId = Application.appProperties.getGcmSenderId();

            InstanceID instanceID = InstanceID.getInstance(this);

            // A missing sender ID is turned into an exception so it takes the same path as a token
            // failure: the catch below clears the sent flag.
            if (senderId == null) {

                throw new IllegalArgumentException("GCM Token is null, please configure flavor");
            }

            String gcmToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(logTag, "GCM Registration Token received");

            // The server call is asynchronous, so the completion broadcast below can go out before
            // the server answers.
            sendTokenToServer(sharedPreferences, gcmToken);

            // Subscribe to topic channels
            subscribeTopics(gcmToken);

        } catch (Exception e) {

            Log.d(logTag, "Failed to complete token refresh", e);

            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServer(final SharedPreferences prefs, String token) {

        // Skips the upload when an earlier run already got a success callback; a token equal to
        // BLACKLISTED in any letter case is never sent.
        if (!prefs.getBoolean("sentTokenToServer", false)) {

            if (!token.equalsIgnoreCase("BLACKLISTED")) {

                BackgroundApiClient client = BackgroundApiClient.getInstance(this);

                String language = Locale.getDefault().getLanguage();
                String shelfName = Application.appProperties.getShelfName();
                // Raw offset in milliseconds, without daylight saving, truncated to whole hours;
                // e.g. 19,800,000 ms (UTC+5:30) becomes 5.
                long timezoneOffset = TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);

                client.registerNotificationToken(language, shelfName, timezoneOffset, token,
                        new Callback<Response>() {

                            @Override
                            public void success(Response result, Response response) {
                                Log.i(logTag, "Notification token sent to server");
                                prefs.edit().putBoolean("sentTokenToServer", true).apply();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.w(logTag, "Notification token could not be sent", error);
                                prefs.edit().putBoolean("sentTokenToServer", false).apply();
                            }
                        }
                );
            }
        }
    }

    private void subscribeTopics(String token) throws Exception {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        // Each topic becomes a path such as /topics/global; an exception here escapes to
        // onHandleIntent, whose catch clears the sent flag.
        for (String topic : TOPICS) {

            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
