/*
 * SQLiteOpenHelper opens or creates page_progress.db, calling onCreate the first time and
 * onUpgrade when DATABASE_VERSION rises; callers share the one instance from getInstance.
 */
package com.cyrelor.base.userdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton database helper holding the table subscription_data(_id, work_id): the works
 * downloaded through a subscription. A work id is stored once.
 */
public class PageProgress extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "page_progress.db";
    private static final int DATABASE_VERSION = 1;

    private static PageProgress instance;

    private PageProgress(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized PageProgress getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to whatever context
            // first asked for it.
            instance = new PageProgress(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE rejects a second row with the same work_id.
        db.execSQL("CREATE TABLE subscription_data ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "work_id TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored row before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS subscription_data");
        onCreate(db);
    }
}
