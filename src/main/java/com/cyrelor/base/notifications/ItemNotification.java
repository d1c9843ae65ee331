/*
 * Base for notifications about one item. create maps a type string to a subclass; start checks
 * suppression and asks the subclass to load the item, and the subclass passes the loaded item to
 * showNotification. That method fetches an optional cover image and builds a back stack of parent
 * and target intents. It sets vibration and sound from preferences and the scheduler's suppression
 * state, then posts the notification tagged with the item id. Suppression is checked before
 * loading and again just before posting, because the suppressed set can change while the item
 * loads.
 */
package com.cyrelor.base.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.core.util.PreferenceHelper;
import com.cyrelor.base.net.models.Item;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import retrofit.RetrofitError;

public abstract class ItemNotification {

    /**
     * These strings are matched against the "type" extra in create, and they are also passed to
     * analytics and list intents.
     */
    static final String TYPE_WORK = "work";
    static final String TYPE_VIDEO = "video";
    static final String TYPE_SERIES = "series";
    static final String TYPE_CATEGORY = "category";
    static final String TYPE_COLLECTION = "collection";

    protected final Context context;
    protected final String source;
    protected final String itemId;
    protected final String message;

    /**
     * An unknown type returns null and is only logged, so callers must check the result, as
     * handleAlarm does. A null type makes the string switch throw a NullPointerException.
     */
    public static ItemNotification create(Context context, String source, String itemId, String type, String message) {
        ItemNotification notification = null;
        switch (type) {
            case TYPE_WORK:
                notification = new WorkNotification(context, source, itemId, message);
                break;
            case TYPE_VIDEO:
                notification = new VideoNotification(context, source, itemId, message);
                break;
            case TYPE_SERIES:
                notification = new SeriesNotification(context, source, itemId, message);
                break;
            case TYPE_CATEGORY:
                notification = new CategoryNotification(context, source, itemId, message);
                break;
            case TYPE_COLLECTION:
                notification = new CollectionNotification(context, source, itemId, message);
                break;
            default:
                Log.e("ItemNotification", "unhandled notification type=" + type);
                break;
        }
        return notification;
    }

    protected ItemNotification(Context context, String source, String itemId, String message) {
        this.context = context;
        this.source = source;
        this.itemId = itemId;
        this.message = message;
    }

    /**
     * Get item and show notification
     */
    public void start() {
        // This early check avoids loading an item whose id is already suppressed.
        if (canNotify()) loadItem(context);
    }

    protected abstract String getType();

    protected abstract void loadItem(Context context);

    /**
     * The cover URL comes from ClosestSizeResolver, and with no URL the method returns null
     * without making a request. The OkHttp execute call blocks, so this must run off the main
     * thread. An OutOfMemoryError while decoding yields a null image instead of failing.
     */
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap image = null;
        String url = ClosestSizeResolver.resolveClosest(item.cover, 1.7777777910232544, 1024.0);
        if (url != null) {
            OkHttpClient okClient = new OkHttpClient();
            Request picRequest = new Request.Builder().url(url).build();
            Response picResponse = okClient.newCall(picRequest).execute();
            try {
                image = BitmapFactory.decodeStream(picResponse.body().byteStream());
            } catch (OutOfMemoryError e) {
                Log.w("ItemNotification", "downloadBigImage: out of memory error, no big image: ", e);
            }
        }
        return image;
    }

    protected void showNotification(Item item) {
        Log.d("ItemNotification", "loadSuccess: item=" + item.fullName + ", message=" + message);

        // A failed image fetch, from an I/O error or lack of memory, only drops the big picture; a
        // plain text notification is still built.
        Bitmap image = null;
        try {
            image = downloadBigImage(item);
        } catch (IOException | OutOfMemoryError e) {
            Log.i("ItemNotification", "loadSuccess: big picture fetch failed", e);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The parent goes onto the stack first, so pressing Back from the target screen returns to
        // it.
        Intent parentIntent = getParentIntent(item);
        if (parentIntent != null) {
            parentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            stackBuilder.addNextIntent(parentIntent);
        }

        // Without a target intent nothing is posted; only a warning is logged.
        Intent targetIntent = getTargetIntent(item);
        if (targetIntent == null) {
            Log.w("ItemNotification", "onItemSuccess: getTarget returned null for id=" + item.id);
        } else {
            targetIntent.putExtra("source", source);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            stackBuilder.addNextIntent(targetIntent);
            // The request code comes from the item id's hash, so each item gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one that has
            // the same code.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(item.id.hashCode(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setWhen(System.currentTimeMillis())
                            .setTicker(message)
                            .setSmallIcon(AppResources.DrawableIds.stat_notify_logo)
                            .setContentTitle(item.fullName)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent);
            // Vibration follows the preference alone. Sound also needs the scheduler to be
            // unsuppressed, which excludes the 2.5 seconds after clearSuppression.
            int defaults = 0;
            if (PreferenceHelper.isVibrationEnabled(context)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (!NotificationScheduler.getInstance().isSuppressed()
                    && PreferenceHelper.isNotificationSoundEnabled(context)) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            notificationBuilder.setDefaults(defaults);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            Notification notification;
            // BigPictureStyle is used only when an image was decoded; otherwise a standard
            // notification is built.
            if (image == null) {
                notification = notificationBuilder.build();
            } else {
                notification = new NotificationCompat.BigPictureStyle(notificationBuilder)
                        .bigPicture(image)
                        .setSummaryText(message)
                        .build();
            }
            // Checked again because the suppressed ids may have changed during loading and the
            // image download.
            if (canNotify()) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag is the item id and the id is 1, the same pair that cancelNotification
                // and cancelSuppressedNotifications cancel. A later notification for the same item
                // replaces this one.
                notificationManager.notify(item.id, 1, notification);
                Analytics.getInstance().trackNotification(source, itemId, getType());
            }
        }
    }

    /**
     * Subclasses can add conditions on top of this check, as WorkNotification does.
     */
    protected boolean canNotify() {
        return !NotificationScheduler.getInstance().isTagSuppressed(itemId);
    }

    /**
     * By default there is no parent, so the back stack holds only the target.
     */
    protected Intent getParentIntent(Item item) {
        return null;
    }

    /**
     * implemented by subclasses to provide the destination intent
     */
    protected abstract Intent getTargetIntent(Item item);

    /**
     * A failure is only logged: there is no retry and no notification.
     */
    protected void onItemFailure(RetrofitError error) {
        Log.d("ItemNotification", "onItemFailure: ", error);
    }

}
