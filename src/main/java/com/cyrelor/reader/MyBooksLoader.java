package com.cyrelor.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ui.ContextLoader;

import java.util.LinkedList;

public class MyBooksLoader extends ContextLoader<LoadResults.LoadResult> {

    private int sortType;

    public MyBooksLoader(Context context, int sortType) {
        super(context);

        this.sortType = sortType;
    }

    /**
     * Load the data for this Loader
     *
     * @return the data
     */
    @Override
    public LoadResults.LoadResult loadInBackground() {

        return buildResult();

    }


    public LoadResults.LoadResult buildResult() {

        // Check for internet connectivity
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online. No active network means offline.
        boolean isOnline = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        // Get owned works
        ScriptProvider scriptProvider = ScriptProvider.getInstance();

        LinkedList<Work> works = scriptProvider.getWorksOnDevice();

        Collection downloadedBooks;

        /*
            Online, the works are grouped into series and single issues;
            offline, they are grouped by the stored series data, with the
            rest in the Other category.
         */
        if (isOnline) {
            // buildSeriesCollection returns null when there are no works. buildGroupedCollection
            // instead returns a new Collection whose sections are never set.
            downloadedBooks = BookCollectionBuilder.buildSeriesCollection(works,
                    getContext(), sortType);
        } else {
            downloadedBooks = BookCollectionBuilder.buildGroupedCollection(works,
                    getContext(), sortType);
        }

        return LoadResults.of(downloadedBooks, true);

    }

}
