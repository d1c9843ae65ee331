/*
 * Shows a notification for a series. It loads the series by id through the background API client
 * and passes it to showNotification. A tap opens the series screen from the scheduler's intent
 * factory.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SeriesNotification extends ItemNotification {

    public SeriesNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return TYPE_SERIES;
    }

    @Override
    protected void loadItem(Context context) {
        // When the request succeeds, the series goes to showNotification. When it fails,
        // onItemFailure only logs the error.
        BackgroundApiClient.getInstance(context).series(itemId, new Callback<Series>() {
            @Override
            public void success(Series o, Response response) {
                onSeriesLoaded(o, response);
            }

            public void onSeriesLoaded(Series series, Response response) {
                showNotification(series);
            }

            @Override
            public void failure(RetrofitError error) {
                onItemFailure(error);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The stored itemId is used rather than the loaded item, and the intent factory must be
        // set first.
        return NotificationScheduler.intentFactory.getSeriesIntent(context, itemId);
    }

}
