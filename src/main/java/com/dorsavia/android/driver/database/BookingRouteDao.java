/*
 * Defines the booking_route table, which keeps route JSON text linked to a local booking id, and
 * provides the static create, drop and upgrade steps that DatabaseHelper calls.
 */
package com.dorsavia.android.driver.database;

import android.database.sqlite.SQLiteDatabase;

public class BookingRouteDao
    extends DbAccessor
{
    private static final String TABLE = "booking_route";
    private static final String FIELD_LOCAL_ID = "_id";
    private static final String FIELD_LOCAL_BOOKING_ID = "booking_local_id";
    private  static final String FIELD_ROUTE_PK = "booking_pl";
    private static final String FIELD_ROUTE_DATA = "json";

    protected static final String[] columns = {
        FIELD_LOCAL_ID,
        FIELD_LOCAL_BOOKING_ID,
        FIELD_ROUTE_DATA,
        FIELD_ROUTE_PK,
    };


    private static volatile BookingRouteDao instance = null;

    public static void createTable(final SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE +
            "(" +
            FIELD_LOCAL_ID + " INTEGER PRIMARY KEY," +
            FIELD_LOCAL_BOOKING_ID + " INTEGER KEY," +
            FIELD_ROUTE_PK + " TEXT KEY," +
            FIELD_ROUTE_DATA + " TEXT" +
            ")");
    }

    public static void dropTable(final SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS '" + TABLE + "'");
    }

    /**
     * Drops and recreates regardless of the versions passed, so every stored route is lost on a
     * schema version change.
     */
    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        dropTable(db);
        createTable(db);
    }
}
