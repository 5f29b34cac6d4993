/*
 * Creates and upgrades the SQLite schema by delegating to each store's static table methods, and
 * installs CorruptionHandler for corrupted files. SQLiteOpenHelper calls onCreate when the
 * database file is new and onUpgrade when the stored version is lower than the one DatabaseManager
 * passes in.
 */
package com.dorsavia.android.driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylavik.util.Logger;

class DatabaseHelper
    extends SQLiteOpenHelper
{
    public DatabaseHelper(final Context context,
                          final String name,
                          final SQLiteDatabase.CursorFactory factory,
                          final int version)
    {
        super(context, name, factory, version, new CorruptionHandler());
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        Logger.logDebug("");
        UserDao.createTable(db);
        BookingDao.createTable(db);
        BookingRouteDao.createTable(db);
        MessageStore.createTable(db);
        PushGuardStore.createTable(db);
        VehicleStore.createTable(db);
        RawPushLogStore.createTable(db);
        EventLogDao.createTable(db);
        OfficeStore.createTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        Logger.logDebug("oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        OfficeStore.upgradeTable(db, oldVersion, newVersion);
        EventLogDao.upgradeTable(db, oldVersion, newVersion);
        RawPushLogStore.upgradeTable(db, oldVersion, newVersion);
        UserDao.upgradeTable(db, oldVersion, newVersion);
        BookingDao.upgradeTable(db, oldVersion, newVersion);
        BookingRouteDao.upgradeTable(db, oldVersion, newVersion);
        MessageStore.upgradeTable(db, oldVersion, newVersion);
        PushGuardStore.upgradeTable(db, oldVersion, newVersion);
        VehicleStore.upgradeTable(db, oldVersion, newVersion);
    }
}
