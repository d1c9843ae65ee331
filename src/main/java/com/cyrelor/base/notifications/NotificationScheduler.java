/*
 * Singleton that schedules and filters item notifications. The schedule methods put item id, type,
 * message and source extras on intents for NotificationReceiver and set RTC alarms. handleAlarm
 * reads those extras back, checks the preference that matches the source, and builds an
 * ItemNotification. A set of suppressed item ids, plus a short window after clearSuppression, is
 * shared with ItemNotification, which uses it to skip or silence notifications. The static intent
 * factory must be set before any notification is shown, because each subclass builds its target
 * intent through it.
 */
package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.PreferenceHelper;
import com.cyrelor.base.net.models.Onboarding;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NotificationScheduler {

    private static NotificationScheduler instance;

    /**
     * It is static and package-visible, and the notification subclasses read it directly.
     */
    static IntentFactory intentFactory;

    /**
     * Item ids whose notifications shouldn't be produced
     */
    private HashSet<String> suppressedTags = new HashSet<>();
    /**
     * Milliseconds of the last clearSuppression call. The initial 0 places the quiet window long
     * past.
     */
    private long lastResetTime = 0;

    public interface IntentFactory {
        Intent getWorkReaderIntent(Context context, String workId, boolean isRightToLeft);

        Intent getWorkIntent(Context context, String workId);

        Intent getSeriesIntent(Context context, String seriesId);

        Intent getListIntent(Context context, String listId, String workListType);

        Intent getVideoIntent(Context context, Video video);
    }

    public static void setIntentFactory(IntentFactory intentFactory) {
        NotificationScheduler.intentFactory = intentFactory;
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationScheduler getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    @SuppressWarnings("PointlessArithmeticExpression")
    public void scheduleOnboarding(Context context, Onboarding onboarding) {
        Log.d("Notifcations", "scheduledOnboarding: ");
        if (onboarding == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<Integer> schedule = onboarding.schedule;
        List<Onboarding.OnboardingMessage> messages = onboarding.messages;
        if (alarmManager != null && schedule != null && messages != null) {
            // Delays and messages are paired by position, and extra entries in the longer list are
            // ignored. Example: 3 delays and 2 messages schedule 2 alarms.
            int listSize = Math.min(schedule.size(), messages.size());
            // All delays are measured from one instant rather than from each loop pass.
            long baseTimeMs = System.currentTimeMillis();
            for (int index = 0; index < listSize; index++) {
                // Delay in seconds from now; for example, 3600 fires an hour later. The
                // multiplication is long arithmetic, so long delays do not overflow.
                int alarmTime = schedule.get(index);
                Onboarding.OnboardingMessage message = messages.get(index);
                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("itemId", message.id);
                intent.putExtra("type", message.type);
                intent.putExtra("message", message.message);
                intent.putExtra("source", "onboarding");
                // The delay also serves as the request code, so entries with equal delays resolve
                // to the same PendingIntent and leave only one alarm.
                alarmManager.set(AlarmManager.RTC, (baseTimeMs + alarmTime * 1000L), PendingIntent.getBroadcast(context, alarmTime, intent, 0));
            }
        }
    }

    /**
     * Receives the intents built by the schedule methods. The "source" extra picks the gating
     * preference: onboarding, continue or finish, or the all-notifications setting for anything
     * else. A missing source makes the string switch throw.
     */
    public void handleAlarm(Context context, Intent intent) {
        Log.d("Notifcations", "handleAlarm: ");
        String id = intent.getStringExtra("itemId");
        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        String source = intent.getStringExtra("source");
        switch (source) {
            case "onboarding":
                if (!PreferenceHelper.isOnboardingNotificationsEnabled(context)) {
                    Log.d("Notifcations", "handleAlarm: onboarding disabled");
                    return;
                }
                break;
            case "continue":
            case "finish":
                if (!PreferenceHelper.isContinueNotificationsEnabled(context)) {
                    Log.d("Notifcations", "handleAlarm: continue disabled");
                    return;
                }
                break;
            default:
                if (!PreferenceHelper.isAllNotificationsEnabled(context)) {
                    Log.d("Notifcations", "handleAlarm: continue disabled");
                    return;
                }
                break;
        }
        // create returns null for an unknown type, in which case nothing happens.
        ItemNotification itemNotification = ItemNotification.create(context, source, id, type, message);
        if (itemNotification != null) itemNotification.start();
    }

    public void cancelNotification(Context context, String itemId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id match those used by showNotification when posting.
        nm.cancel(itemId, 1);
    }

    /**
     * Skips alarms and handleAlarm and shows a work notification right away, unless the id is
     * suppressed or download notifications are off. WorkNotification.canNotify still applies, so
     * with source "download" it posts only when the work has no last-read record.
     */
    public void notifyDownloadComplete(Context context, String itemId) {
        if (!suppressedTags.contains(itemId) && PreferenceHelper.isDownloadNotificationsEnabled(context)) {
            String appName = Application.appProperties.getString("APP_NAME");
            // Falls back to a fixed name when the app properties have no APP_NAME.
            if (appName == null) appName = "Cyrelor";
            CharSequence message = String.format(
                    context.getResources().getString(AppResources.StringRes.notif_download_complete),
                    appName
            );
            WorkNotification notification = new WorkNotification(context, "download", itemId, message.toString());
            notification.start();
        }
    }

    /**
     * Fires one day after now. Every intent here targets NotificationReceiver and the request code
     * comes from the work id's hash, so a later finish or continue alarm for the same work id
     * replaces the earlier one.
     */
    private void scheduleAlarm(Context context, Work work, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, work.id.hashCode(), intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long timeMs = System.currentTimeMillis();
        alarmManager.set(AlarmManager.RTC, timeMs + DateUtils.DAY_IN_MILLIS, pendingIntent);
    }

    /**
     * The alarm targets the given work itself with source "finish".
     */
    public void scheduleFinishNotification(Context context, Work work) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("itemId", work.id);
        intent.putExtra("type", ItemNotification.TYPE_WORK);
        intent.putExtra("message", String.format(Locale.getDefault(),
                context.getString(AppResources.StringRes.notif_finish_work), work.fullName));
        intent.putExtra("source", "finish");
        scheduleAlarm(context, work, intent);
    }

    public void scheduleContinueNotification(Context context, Work work) {
        // With no next work nothing is scheduled. The alarm is keyed to the next work's id, not
        // the current one.
        Work next = work.nextWork;
        if (next != null) {
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("itemId", next.id);
            intent.putExtra("type", ItemNotification.TYPE_WORK);
            String message;
            // The message without a sub name is used when the sub name is null or empty.
            if (next.subName == null || next.subName.isEmpty()) {
                message = String.format(Locale.getDefault(),
                        context.getString(AppResources.StringRes.notif_continue_series_no_sub), work.name);
            } else {
                message = String.format(Locale.getDefault(),
                        context.getString(AppResources.StringRes.notif_continue_series),
                        work.name, next.subName);
            }
            intent.putExtra("message", message);
            intent.putExtra("source", "continue");
            scheduleAlarm(context, next, intent);
        }
    }

    /**
     * Clears all ids, but isSuppressed stays true for 2500 ms afterwards, so sound stays muted
     * briefly.
     */
    public void clearSuppression() {
        suppressedTags.clear();
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * The set is replaced, not added to: earlier suppressed ids are dropped before the new one
     * goes in.
     */
    public void suppressTag(Context context, String itemId) {
        suppressedTags.clear();
        suppressedTags.add(itemId);
        cancelSuppressedNotifications(context);
    }

    /**
     * Replaces the whole set with the given tags, then cancels any posted notifications for them.
     */
    public void suppressTags(Context context, HashSet<String> tags) {
        suppressedTags.clear();
        suppressedTags.addAll(tags);
        cancelSuppressedNotifications(context);
    }

    private void cancelSuppressedNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String itemId : suppressedTags) {
            nm.cancel(itemId, 1);
        }
    }

    public boolean isSuppressed() {
        // True while any id is suppressed, or within 2500 ms of clearSuppression. ItemNotification
        // uses it only to leave out the sound.
        return suppressedTags.size() > 0 || System.currentTimeMillis() - lastResetTime < 2500;
    }

    /**
     * ItemNotification.canNotify uses this per-id check to skip loading and posting.
     */
    public boolean isTagSuppressed(String tag) {
        return suppressedTags.contains(tag);
    }

}
