/*
 * Shows a notification for a category. It loads the category by id through the background API
 * client and passes it to the shared showNotification flow. A tap opens a list screen, which the
 * scheduler's intent factory builds.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Item;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoryNotification extends ItemNotification {

    public CategoryNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return TYPE_CATEGORY;
    }

    @Override
    protected void loadItem(Context context) {
        // When the request succeeds, the loaded category goes to showNotification. When it fails,
        // onItemFailure only logs the error, so no notification is posted.
        BackgroundApiClient.getInstance(context).category(itemId, new Callback<Category>() {
            @Override
            public void success(Category o, Response response) {
                onCategoryLoaded(o, response);
            }

            public void onCategoryLoaded(Category category, Response response) {
                showNotification(category);
            }

            @Override
            public void failure(RetrofitError error) {
                onItemFailure(error);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The item argument is ignored, and the list intent is built from the stored itemId with
        // the category type. NotificationScheduler.setIntentFactory must have been called before
        // this runs.
        return NotificationScheduler.intentFactory.getListIntent(context, itemId, TYPE_CATEGORY);
    }

}
