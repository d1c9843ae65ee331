/*
 * Shows a notification for a work, preferring local data. When ScriptProvider reports the work's
 * script ready, the work and its landscape cover come from it and a tap opens the reader.
 * Otherwise both come from the network and a tap opens the work screen. The load status is read
 * once in the constructor and reused by the methods below. canNotify adds reading-progress rules
 * from ReaderPrefs on top of tag suppression.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.ReaderPrefs;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class WorkNotification extends ItemNotification {

    /**
     * Captured once at construction; it is null when the provider has no status for this id.
     */
    final AssetProvider.LoadStatus script;

    public WorkNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
        this.script = ScriptProvider.getInstance().getStatus(itemId);
    }

    @Override
    protected String getType() {
        return TYPE_WORK;
    }

    @Override
    protected void loadItem(Context context) {
        // The local path is tried first. A null work or an IOException falls through to the
        // network request below.
        if (script != null && script.isReady()) {
            try {
                final Work work = ScriptProvider.getInstance().getWork(itemId);
                if (work != null) {
                    // A new thread is used because showNotification can make a blocking image
                    // download. The return prevents a second load through the API.
                    new Thread() {
                        @Override
                        public void run() {
                            showNotification(work);
                        }
                    }.start();
                    return;
                }

            } catch (IOException e) {
                Log.w("WorkNotification", "getItem: script provider load failed", e);
            }
        }
        // Network fallback, used when the script isn't ready or the local load gave nothing.
        BackgroundApiClient.getInstance(context).work(itemId, new Callback<Work>() {
            @Override
            public void success(Work o, Response response) {
                onWorkLoaded(o, response);
            }

            public void onWorkLoaded(Work work, Response response) {
                showNotification(work);
            }

            @Override
            public void failure(RetrofitError error) {
                onItemFailure(error);
            }
        });
    }

    @Override
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap image = null;
        // The local landscape cover is tried first. If it is missing or fails to decode, the base
        // class download from the item's cover is used.
        if (script != null && script.isReady()) {
            try {
                image = BitmapFactory.decodeStream(
                        ScriptProvider.getInstance().getCoverLandscape(itemId));
            } catch (OutOfMemoryError e) {
                Log.w("WorkNotification", "downloadBigImage: out of memory error, fallback to item");
            }
        }
        if (image == null) {
            image = super.downloadBigImage(item);
        }
        return image;
    }

    @Override
    protected Intent getParentIntent(Item item) {
        Intent intent = null;
        if (item != null) {
            Work work = (Work) item;
            if (script != null && script.isReady()) {
                String seriesId = null;
                if (work.series != null) {
                    seriesId = work.series.id;
                }
                if (seriesId != null && !seriesId.isEmpty()) {
                    intent = NotificationScheduler.intentFactory.getSeriesIntent(context, seriesId);
                } else {
                    intent = NotificationScheduler.intentFactory.getWorkIntent(context, itemId);
                }
            }
        }
        return intent;
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        Intent intent = null;
        if (item != null) {
            Work work = (Work) item;
            if (script != null && script.isReady()) {
                intent = NotificationScheduler.intentFactory.getWorkReaderIntent(context, itemId, work.rightToLeft);
            } else {
                intent = NotificationScheduler.intentFactory.getWorkIntent(context, itemId);
            }
        }
        return intent;
    }

    private boolean hasLastRead() {
        return ReaderPrefs.getInstance(context).getLastRead(itemId) != null;
    }

    /**
     * A missing record counts as not finished.
     */
    private boolean isFinished() {
        ReaderPrefs.DownloadRecord lastRead = ReaderPrefs.getInstance(context).getLastRead(itemId);
        return lastRead != null && lastRead.finished;
    }

    @Override
    protected boolean canNotify() {
        // && binds tighter than ||. It posts when the work has no last-read record, or when a
        // "finish" notification's record is not finished. Example: a "continue" alarm for a
        // work that has a record is dropped.
        return super.canNotify() && ("finish".equals(source) && !isFinished() || !hasLastRead());
    }

}
