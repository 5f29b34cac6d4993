/*
 * Gives each DAO its own reference count on the shared connection: the first openConnection takes
 * the database from DatabaseManager, nested opens only count, and the last closeConnection drops
 * the reference and releases it there. Subclasses must set appContext before opening.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbAccessor
{
    protected SQLiteDatabase database;
    protected DatabaseManager manager;
    protected Application appContext;

    private int refCount = 0;

    protected synchronized void openConnection()
    {
        if (database == null) {
            manager = DatabaseManager.getInstance(appContext);
            database = manager.openDatabase();
        }
        refCount++;
    }

    public synchronized void closeConnection()
    {
        if (refCount > 0) {
            refCount--;
        }

        if (refCount == 0) {
            database = null;
            if (manager != null) {
                manager.releaseDatabase();
                manager = null;
            }
        }
    }
}
