/*
 * Fetches one category, collection or bundle by id through BackgroundApiClient's asynchronous
 * callbacks and hands the outcome to ContextLoader's delivery methods. The loadType string picks
 * which request is made. Categories and bundles are wrapped into a Collection, so every success
 * goes through deliverBundle, which builds a LoadResult from it. Every failure goes to
 * deliverError.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.reader.LoadResults.LoadResult;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is a forwarding class to the appropriate class in the APIClient
 */
public class CollectionLoader extends ContextLoader<LoadResult> {

    final String itemId;
    /**
     * Must be exactly "category", "collection" or "bundle", because any other value starts no
     * request.
     */
    final String loadType;

    public CollectionLoader(Context ctx, String itemId, String loadType) {
        super(ctx);
        this.itemId = itemId;
        this.loadType = loadType;
    }

    @Override
    protected void loadData() {
        // A switch on a null String throws NullPointerException. A value matching no case delivers
        // neither a result nor an error, so the caller waits indefinitely.
        switch (loadType) {
            case "category":
                BackgroundApiClient.getInstance(getContext()).category(itemId, new Callback<Category>() {

                    @Override
                    public void success(Category category, Response response) {
                        handleCategory(category, response);
                    }

                    public void handleCategory(Category category, Response response) {
                        // The category is converted to a Collection and passed with hasItems
                        // false, the same as a plain collection.
                        deliverBundle(new Collection(category), false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("CollectionLoader", "category error = " + error);
                        // The error is logged under the class tag and then delivered, so the
                        // fragment shows its error state.
                        deliverError(error);
                    }
                });
                break;
            case "collection":
                BackgroundApiClient.getInstance(getContext()).collection(itemId, new Callback<Collection>() {

                    @Override
                    public void success(Collection collection, Response response) {
                        handleCollection(collection, response);
                    }

                    public void handleCollection(Collection collection, Response response) {
                        // A collection needs no conversion and is delivered with hasItems false.
                        deliverBundle(collection, false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("CollectionLoader", "collection error = " + error);
                        deliverError(error);
                    }
                });
                break;
            case "bundle":
                BackgroundApiClient.getInstance(getContext()).bundle(itemId, new Callback<ItemBundle>() {
                    @Override
                    public void success(ItemBundle bundle, Response response) {
                        handleBundle(bundle, response);
                    }

                    public void handleBundle(ItemBundle bundle, Response response) {
                        // Bundles are the only case that passes hasItems as true.
                        deliverBundle(new Collection(bundle), true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike the other two cases, a bundle failure is delivered without being
                        // logged.
                        deliverError(error);
                    }
                });
                break;
        }
    }

    protected void deliverBundle(Collection bundle, boolean hasItems) {
        // Builds the LoadResult from the context, the loader's inherited data field, the
        // collection and the flag, then delivers it to the registered callbacks.
        deliverResult(LoadResults.build(getContext(), data, bundle, hasItems));
    }
}
