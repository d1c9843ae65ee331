/*
 * Tracks which downloaded works belong to the reader's subscription, stored as rows of translated
 * work ids in the subscription_data table of the PageProgress database. Writes run on short-lived
 * background threads that each open a transaction, so addSubscription and removeSubscription
 * return before the row changes. Reads query the table on the calling thread. cleanUp asks
 * ScriptProvider for subscribed works still on the device and deletes those that have a row.
 */
package com.cyrelor.base.userdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.ListUtils;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * subscribed is fixed at construction. It is true only when a valid subscription matches the
 * configured SKU. Add and remove are no-ops otherwise, while cleanUp always runs.
 */
public class SeriesData {
    /**
     * Shared database helper; every query and write goes through its readable or writable handle.
     */
    private PageProgress database;
    private ScriptProvider scriptProvider;

    private List<UserSubscription> subscriptions;
    private boolean subscribed = false;

    public List<UserSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * A null subscription list or a null SKU leaves subscribed false.
     */
    public SeriesData(List<UserSubscription> sub, Context context) {
        // The list is kept as given and returned by getSubscriptions, so it may be null.
        subscriptions = sub;
        database = PageProgress.getInstance(context);
        scriptProvider = ScriptProvider.getInstance();

        String subscriptionSku = Application.appProperties.getSubscriptionSku();
        if (sub != null && subscriptionSku != null) {
            for (UserSubscription subscription : sub) {
                // A subscription entry with a null sku throws NullPointerException here.
                if (subscription.sku.equals(subscriptionSku) && subscription.isValid) {
                    subscribed = true;
                    break;
                }
            }
        }
    }

    /**
     * Add a subscription to the database on separate thread.
     */
    public void addSubscription(Work work) {
        if (subscribed == true) {
            AddSubscriptionThread addThread = new AddSubscriptionThread(work);
            addThread.start();
        }
    }

    /**
     * Remove a subscription from the database on separate thread.
     */
    public void removeSubscription(String workId) {
        if (subscribed == true) {
            RemoveSubscriptionThread removeThread = new RemoveSubscriptionThread(workId);
            removeThread.start();
        }
    }

    /**
     * Clean up any works still in the device that are subscribed.
     */
    public void cleanUp() {
        CleanupThread cleanupThread = new CleanupThread();
        cleanupThread.start();
    }

    /**
     * @return whether reader is subscribed or not.
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * @return the work ids stored in the subscription table
     */
    public List<String> getSubscribedWorkIds() {
        // Returns the stored translated ids as they are, in no guaranteed order since the query
        // has no ordering. An empty table gives an empty list.
        SQLiteDatabase readDB = database.getReadableDatabase();
        String columns[] = {"_id", "work_id"};
        List<String> ids = new ArrayList<String>();

        Cursor c = readDB.query("subscription_data", columns, null, null, null, null, null);
        while (c.moveToNext()) {
            String lastWorkId = c.getString(c.getColumnIndex("work_id"));
            ids.add(lastWorkId);
        }
        c.close();

        return ids;
    }

    /**
     * @return TRUE if subscribed to given doc, FALSE otherwise
     */
    private boolean hasSubscription(String workId) {
        // The id is translated the same way as on insert, so the equality match finds rows written
        // by AddSubscriptionThread.
        SQLiteDatabase readDB = database.getReadableDatabase();
        String columns[] = {"_id", "work_id"};

        String query = "work_id = ?";
        String query_args[] = {StringUtils.translate(workId)};

        Cursor c = readDB.query("subscription_data", columns, query, query_args, null, null, null);

        boolean result = false;

        if (c.moveToFirst())
            result = true;

        c.close();

        return result;
    }

    /**
     * @return returns the total number of subscriptions added by user
     */
    public long getSubscriptionCount() {
        SQLiteDatabase readDB = database.getReadableDatabase();

        // Counts all rows in the table.
        return DatabaseUtils.queryNumEntries(readDB, "subscription_data");
    }

    private class AddSubscriptionThread extends Thread {
        public AddSubscriptionThread(Work w) {
            work = w;
        }

        @Override
        public void run() {
            // Lowers the thread priority so the insert does not compete with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SQLiteDatabase theDatabase = database.getWritableDatabase();

            try {
                // If insertOrThrow fails, setTransactionSuccessful is skipped and endTransaction
                // rolls the transaction back; the error is only logged.
                theDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put("work_id", StringUtils.translate(work.id));
                theDatabase.insertOrThrow("subscription_data", null, cv);

                theDatabase.setTransactionSuccessful();
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Entry could not be inserted" + ise.getMessage());
            } catch (SQLException se) {
                Log.e(TAG, "Entry could not be inserted" + se.getMessage());
            } finally {
                theDatabase.endTransaction();
            }
        }

        private Work work;
    }

    private class RemoveSubscriptionThread extends Thread {
        public RemoveSubscriptionThread(String wi) {
            workId = wi;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SQLiteDatabase theDatabase = database.getReadableDatabase();

            String args[] = {StringUtils.translate(workId)};
            try {
                // Deletes rows whose work_id matches the translated id with LIKE, inside a
                // transaction. A failed delete rolls back and is only logged.
                theDatabase.beginTransaction();
                theDatabase.delete("subscription_data", "work_id LIKE ?", args);
                theDatabase.setTransactionSuccessful();
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Entry could not be deleted" + ise.getMessage());
            } catch (SQLException se) {
                Log.e(TAG, "Entry could not be deleted" + se.getMessage());
            } finally {
                theDatabase.endTransaction();
            }
        }

        private String workId;
    }

    private class CleanupThread extends Thread {
        @Override
        public void run() {
            // Runs whether or not the reader is subscribed; each work the provider lists is
            // checked against the table before it is deleted.
            LinkedList<Work> subscribedWorks = scriptProvider.getSubscribedWorksOnDevice();
            for (Work work : ListUtils.nonNull(subscribedWorks)) {
                // delete works recorded in the subscription table from disk
                if (hasSubscription(work.id)) {
                    // deleteWork may already queue a removal through the application's
                    // subscription cache. removeSubscription here starts another thread only when
                    // this instance is subscribed.
                    scriptProvider.deleteWork(work.id);
                    removeSubscription(work.id);
                }
            }

        }
    }

    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = SeriesData.class.getName();
}
