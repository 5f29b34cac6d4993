/*
 * Shares one SQLiteDatabase among all DAOs by reference counting: openDatabase lazily opens it
 * through DatabaseHelper and raises the count, and releaseDatabase lowers it and closes database
 * and helper at zero. Both methods are synchronized on the single instance, so opens and releases
 * from different threads run one at a time.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.cylavik.util.Logger;

public class DatabaseManager
{
    private volatile DatabaseHelper helper;
    private volatile SQLiteDatabase database;
    private volatile int connectionCount;

    private final Application appContext;
    private static volatile DatabaseManager instance = null;

    private DatabaseManager(final Application appContext)
    {
        this.appContext = appContext;
        helper = null;
        database = null;
        connectionCount = 0;
    }

    public static DatabaseManager getInstance(final Application appContext)
    {
        if (instance == null) {
            synchronized( DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(appContext);
                }
            }
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        if ((database == null || helper == null) && connectionCount != 0) {
            Logger.logError("inconsistent state");
        }

        Logger.logDebug("connection count before: " + connectionCount);

        if (database == null) {
            if (helper == null) {
                // 16 is the schema version; raising it makes SQLiteOpenHelper run onUpgrade on
                // existing files, which for bookings, routes and event logs means dropping their
                // data.
                helper = new DatabaseHelper(appContext.getApplicationContext(), "teh_db", null, 16);
            }
            database = helper.getReadableDatabase();
        }
        // Counted only once the database is open, so a failed open leaves no reference behind.
        connectionCount++;

        return database;
    }

    public synchronized void releaseDatabase()
    {
        // Extra releases at zero are ignored, so the count never goes negative; at zero the
        // database and helper are closed only if still set.
        if (connectionCount > 0) {
            connectionCount--;
        }
        Logger.logDebug("remaining connection count = " + connectionCount);

        if ( connectionCount == 0 ) {
            if (database != null) {
                if (database.isOpen()) {
                    database.close();
                }
                database = null;
            }

            if (helper != null) {
                helper.close();
                helper = null;
            }
        }
    }
}
