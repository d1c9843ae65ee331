/*
 * Shows a notification for a video. It loads the video by id through the background API client and
 * passes it to showNotification. A tap opens a video screen that the intent factory builds from
 * the loaded Video object.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Video;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoNotification extends ItemNotification {

    public VideoNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return TYPE_VIDEO;
    }

    @Override
    protected void loadItem(Context context) {
        // When the request succeeds, the video goes to showNotification. When it fails,
        // onItemFailure only logs the error.
        BackgroundApiClient.getInstance(context).video(itemId, new Callback<Video>() {
            @Override
            public void success(Video o, Response response) {
                onVideoLoaded(o, response);
            }

            public void onVideoLoaded(Video video, Response response) {
                showNotification(video);
            }

            @Override
            public void failure(RetrofitError error) {
                onItemFailure(error);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The cast holds because loadItem only passes a Video to showNotification.
        Video video = (Video) item;
        return NotificationScheduler.intentFactory.getVideoIntent(context, video);
    }

}
