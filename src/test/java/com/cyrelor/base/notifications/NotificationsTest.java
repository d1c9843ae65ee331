/*
 * Robolectric tests that follow onboarding notifications from the alarms the first launch
 * schedules to the notification a tap opens. The first launch leaves three alarms on the shadow
 * AlarmManager. The test takes the saved intent of the earliest one and hands it straight to
 * NotificationReceiver. It then polls the shadow NotificationManager for a notification whose tag
 * is the item id and whose id is 1. One test follows that notification's content intent into
 * WorkActivity. The other switches the all-notifications preference off and on through the
 * settings list, and checks that an alarm received while it was off posted nothing.
 */
package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrelor.reader.SettingsActivity;
import com.cyrelor.reader.TestSupport;
import com.cyrelor.reader.WorkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class so the test server is up before the first
        // activity or receiver loads data; the returned server is not needed here.
        TestSupport.server();
    }

    @Test
    public void onboardingAlarmOfTheFirstLaunchPostsTheItemsNotificationThatOpensIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The alarm's itemId extra names the item the notification will be about, and later its
        // tag.
        final Intent alarm = firstOnboardingAlarm(context);
        assertEquals("w-work-a", alarm.getStringExtra("itemId"));

        // The receiver is invoked directly with the alarm's intent instead of waiting for the
        // alarm to fire; the notification may not be posted at once, so the next line polls for
        // it.
        new NotificationReceiver().onReceive(context, alarm);
        final Notification notification = waitForNotification(context, "w-work-a");

        // A content PendingIntent may carry a stack of intents; the last saved one is the activity
        // that ends up on top, so that is the one the tap shows.
        final Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        final Intent target = intents[intents.length - 1];
        assertEquals(WorkActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("w-work-a", target.getStringExtra("id"));
        // the tap opens the work's screen
        assertEquals("w-work-a", Robolectric.buildActivity(WorkActivity.class, target).setup().get()
                .getFragmentManager().findFragmentById(com.graphicindia.reader.R.id.work)
                .getArguments().getString("id"));
    }

    @Test
    public void switchingNotificationsOffInSettingsStopsOnboardingNotifications() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent alarm = firstOnboardingAlarm(context);

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first tap turns the master switch off, so the alarm delivered next must be dropped;
        // the second tap below turns it back on.
        tap(settings, "pref_notifications_all");
        new NotificationReceiver().onReceive(context, alarm);

        // switched on again, an alarm of another item gets through; the first one never came
        tap(settings, "pref_notifications_all");
        // A copy of the same alarm with only the itemId changed, so any difference in outcome
        // comes from the setting and not from the intent's shape.
        final Intent other = new Intent(alarm).putExtra("itemId", "w-work-b");
        new NotificationReceiver().onReceive(context, other);
        // Waiting for the second item's notification first gives the receiver time to post; only
        // after that does the absence of the first one prove it was never posted.
        waitForNotification(context, "w-work-b");
        assertNull(find(context, "w-work-a"));
    }

    /**
     * The first alarm the first launch's onboarding schedule set.
     */
    private static Intent firstOnboardingAlarm(Context context) throws Exception {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Blocks until exactly three alarms are scheduled, which is the size of the first launch's
        // onboarding schedule.
        TestSupport.waitFor(() -> shadowOf(alarmManager).getScheduledAlarms().size() == 3);
        ShadowAlarmManager.ScheduledAlarm first = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keeps the alarm with the smallest trigger time; because the comparison is strict, a
            // tie keeps the one listed first. Example: triggers 5000, 2000 and 9000 end with the
            // 2000 alarm.
            if (first == null || alarm.getTriggerAtMs() < first.getTriggerAtMs()) {
                first = alarm;
            }
        }
        // Returns the intent the alarm's PendingIntent wraps, which is what the system would
        // deliver to the receiver.
        return shadowOf(first.operation).getSavedIntent();
    }

    /**
     * Taps the settings screen's row of the preference with the key.
     */
    private static void tap(SettingsActivity settings, String key) {
        final PreferenceScreen screen = settings.getPreferenceScreen();
        final ListAdapter adapter = screen.getRootAdapter();
        final ListView list = settings.getListView();
        // Scans the root adapter's rows and clicks the matching one through the ListView, so the
        // preference handles it the way it handles a user's tap; the cast assumes every row item
        // is a Preference.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A renamed or missing key fails the test here instead of silently clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    private static Notification waitForNotification(Context context, String tag) throws Exception {
        // The lambda only tests for presence; the notification is then fetched again to return it.
        TestSupport.waitFor(() -> find(context, tag) != null);
        return find(context, tag);
    }

    private static Notification find(Context context, String tag) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Onboarding notifications are looked up with the item id as tag and a fixed id of 1.
        return shadowOf(nm).getNotification(tag, 1);
    }
}
