/*
 * Robolectric tests of push registration and incoming push messages against the shared ApiServer.
 * On the registration path, MainActivity starts RegistrationIntentService; the test builds that
 * service from the captured intent and runs onHandleIntent by hand. It then checks that the
 * server's token count rose by one and the "sentTokenToServer" preference turned true. A token
 * refresh through InstanceIDListenerService must start another registration even when that flag
 * already says the token was sent. A GCM message whose extra JSON holds a deep link must post a
 * notification tagged with the linked item id, and tapping it opens WorkActivity marked as coming
 * from a push.
 */
package com.cyrelor.base.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyrelor.reader.TestSupport;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registrationSendsTheTokenToTheServer() throws Exception {
        final ApiServer server = TestSupport.server();
        final Context context = RuntimeEnvironment.getApplication();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first service MainActivity starts at launch is expected to be the registration
        // service; its intent is reused to build the service below.
        final Intent start = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());

        // The server is shared across tests and may already hold tokens, so the check is against
        // this baseline rather than an absolute count.
        final int before = server.getNotificationTokenCount();
        final RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, start)
                .create().get();
        // Building the service only creates it, so the intent is handled here on the test thread.
        service.onHandleIntent(start);
        // The flag is written once the upload succeeds; waiting for it means the count below is
        // read after the server has the token.
        TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("sentTokenToServer", false));
        assertEquals(before + 1, server.getNotificationTokenCount());
    }

    @Test
    public void aTokenRefreshedAfterAnEarlierUploadIsSentToo() throws Exception {
        final ApiServer server = TestSupport.server();
        final Context context = RuntimeEnvironment.getApplication();
        // An earlier run sent the token it had then.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sentTokenToServer", true).commit();
        final int before = server.getNotificationTokenCount();

        // The refresh is expected to start RegistrationIntentService; that started intent is taken
        // from the application's shadow and handled by hand on the next line.
        Robolectric.buildService(InstanceIDListenerService.class).create().get().onTokenRefresh();
        final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        // The count must still rise by one, so a flag left true by the earlier upload must not
        // suppress the new one.
        TestSupport.waitFor(() -> server.getNotificationTokenCount() == before + 1);
    }

    @Test
    public void pushMessageWithADeepLinkPostsTheItemsNotification() throws Exception {
        TestSupport.server();
        final Context context = RuntimeEnvironment.getApplication();
        final Bundle data = new Bundle();
        data.putString("alert", "New issue out");
        data.putString("message", "Read it now");
        // The last segment of the deep link is the item id that becomes the notification's tag
        // below.
        data.putString("extra", "{\"deepLink\": \"graphicindia://work/w-work-b\"}");

        Robolectric.buildService(GcmListenerService.class).create().get().onMessageReceived("/topics/global", data);

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is handled without blocking the caller, so the test polls until the tagged
        // notification appears.
        TestSupport.waitFor(() -> shadowOf(nm).getNotification("w-work-b", 1) != null);
        final Notification notification = shadowOf(nm).getNotification("w-work-b", 1);
        final Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertNotNull(intents);
        assertEquals(WorkActivity.class.getName(), intents[intents.length - 1].getComponent().getClassName());
        // The opened intent carries source "remote", which tells it apart from an opening that did
        // not come from a push.
        assertEquals("remote", intents[intents.length - 1].getStringExtra("source"));
    }
}
