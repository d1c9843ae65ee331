/*
 * Sets up the reader app on startup. It registers the factory that builds the intents
 * notifications open, mapping each target to its activity. It picks phone or tablet from the
 * screen size, then runs the base startup. Finally it seeds currentCollection with the root id and
 * type.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.notifications.NotificationScheduler;

public class Application extends com.cyrelor.base.Application {
    /**
     * Shared, mutable target of the Store drawer item; it is null until onCreate runs, and
     * CollectionActivity overwrites it each time it opens a collection.
     */
    public static com.cyrelor.base.net.models.Item currentCollection;

    @Override
    public void onCreate() {
        NotificationScheduler.setIntentFactory(new NotificationScheduler.IntentFactory() {
            @Override
            public Intent getListIntent(Context context, String id, String type) {
                return CollectionActivity.createIntent(context, id, type);
            }

            @Override
            public Intent getSeriesIntent(Context context, String id) {
                return SeriesActivity.newIntent(context, id);
            }

            @Override
            public Intent getWorkIntent(Context context, String id) {
                return WorkActivity.newIntent(context, id);
            }

            @Override
            public Intent getVideoIntent(Context context, Video video) {
                return VideoActivity.newIntent(context, video);
            }

            @Override
            public Intent getWorkReaderIntent(Context context, String id, boolean isRightToLeft) {
                return ReaderActivity.newIntent(context, id, isRightToLeft);
            }
        });

        // Configure device type
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // The masked screen size is compared as a number: large and xlarge give TABLET, while
            // small, normal and undefined give PHONE.
            deviceType = DeviceType.TABLET;
        } else {
            deviceType = DeviceType.PHONE;
        }

        // deviceType is set before the base startup, and appProperties is read only after it.
        super.onCreate();

        // the Store drawer item opens the root store until a store screen sets another
        currentCollection = new com.cyrelor.base.net.models.Item();
        currentCollection.id = appProperties.getRootId();
        currentCollection.type = appProperties.getRootType();
    }
}
