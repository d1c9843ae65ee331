/*
 * Shows a notification for a collection. It loads the collection by id through the background API
 * client and passes it to the shared showNotification flow. A tap opens a list screen of the
 * collection type, which the scheduler's intent factory builds.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionNotification extends ItemNotification {

    public CollectionNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return TYPE_COLLECTION;
    }

    @Override
    protected void loadItem(Context context) {
        // When the request succeeds, the loaded collection goes to showNotification. When it
        // fails, onItemFailure only logs the error, so nothing is posted for this id.
        BackgroundApiClient.getInstance(context).collection(itemId, new Callback<Collection>() {
            @Override
            public void success(Collection o, Response response) {
                onCollectionLoaded(o, response);
            }

            public void onCollectionLoaded(Collection collection, Response response) {
                showNotification(collection);
            }

            @Override
            public void failure(RetrofitError error) {
                onItemFailure(error);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The item argument is unused. The intent is built from the stored itemId, so it depends
        // on setIntentFactory having run first.
        return NotificationScheduler.intentFactory.getListIntent(context, itemId, TYPE_COLLECTION);
    }

}
