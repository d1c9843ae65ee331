/*
 * Loads the user's cloud purchases through BackgroundApiClient and turns them into a Collection
 * with a series section and a single-issue section, ordered by the sort type given at
 * construction. Results and errors go back through deliverResult and deliverError. A logged-out
 * user, an empty response, or a response without usable "series" or "works" lists all deliver a
 * null collection.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.graphicindia.reader.R;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.userdata.PurchaseConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CloudPurchasedLoader extends NetworkLoader {

    private static final String LOG_TAG = CloudPurchasedLoader.class.getSimpleName();
    /**
     * 1 means descending by sortableName and any other value ascending. It is fixed for the life
     * of the loader, so a new sort needs a new loader.
     */
    private int sortType;

    public CloudPurchasedLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected void loadData() {
        // Without a login no request is made and a null collection is delivered at once.
        if (PurchaseConfig.getInstance(getContext()).isLoggedIn()) {
            BackgroundApiClient.getInstance(getContext()).cloudPurchased(new Callback<Map<String, List<Item>>>() {
                @Override
                public void success(Map<String, List<Item>> resultMap, Response response) {
                    handleResult(resultMap, response);
                }

                public void handleResult(Map<String, List<Item>> resultMap, Response response) {
                    // An empty map short-circuits to the same null result a logged-out user gets.
                    if (resultMap.isEmpty()) {
                        deliverResult(LoadResults.of(null, true));
                        return;
                    }

                    Collection cloudPurchasedOrder = buildCollection(resultMap);
                    deliverResult(LoadResults.of(cloudPurchasedOrder, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.i(LOG_TAG, "error = " + error);
                    // The Retrofit error is passed on unchanged after logging.
                    deliverError(error);
                }
            });
        } else {
            deliverResult(LoadResults.of(null, true));
        }
    }

    /**
     * A missing or empty list adds no section, and if neither list adds one the result is null.
     * When both exist, series come before single issues.
     */
    private Collection buildCollection(Map<String, List<Item>> purchaseResultMap) {

        final List<Item> seriesList = purchaseResultMap.get("series");
        final List<Item> worksList = purchaseResultMap.get("works");

        Comparator<Item> sortFunction;

        // Same ordering as the shelf builder: for sortType 1, "Zorro" sorts before "batman";
        // otherwise "batman" comes first, ignoring case.
        switch (sortType) {
            case 1:
                sortFunction = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        return compareItems(lhs, rhs);
                    }

                    public int compareItems(Item lhs, Item rhs) {
                        return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                    }
                };
                break;
            default:
                sortFunction = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        return compareItems(lhs, rhs);
                    }

                    public int compareItems(Item lhs, Item rhs) {
                        return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                    }
                };
                break;
        }

        // Sorts the lists from the response map in place, not copies; their items are then copied
        // one by one into new section lists.
        if (seriesList != null && seriesList.size() > 0) {
            Collections.sort(seriesList, sortFunction);
        }

        if (worksList != null && worksList.size() > 0) {
            Collections.sort(worksList, sortFunction);
        }

        Collection cloudPurchasedOrder = new Collection();
        cloudPurchasedOrder.sections = new LinkedList<>();

        if (seriesList != null && seriesList.size() > 0) {
            Category series = new Category();
            series.id = "my_books_in_cloud_series";
            series.name = getContext().getString(R.string.work_section_series);
            series.objects = new ArrayList<>();
            for (int i = 0; i < seriesList.size(); i++) {
                series.objects.add(seriesList.get(i));
            }
            cloudPurchasedOrder.sections.add(series);
        }

        if (worksList != null && worksList.size() > 0) {
            Category works = new Category();
            works.id = "my_books_in_cloud_single_issue_works";
            works.name = getContext().getString(R.string.single_issue_label);
            works.objects = new ArrayList<>();
            for (int i = 0; i < worksList.size(); i++) {
                works.objects.add(worksList.get(i));
            }
            cloudPurchasedOrder.sections.add(works);
        }

        return cloudPurchasedOrder.sections.size() == 0 ? null : cloudPurchasedOrder;

    }
}
