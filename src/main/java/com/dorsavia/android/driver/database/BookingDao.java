/*
 * Stores bookings in the booking table, one row per booking and driver, with the booking's raw
 * JSON plus separate columns for phase, pk, pickup date and overridden price, distance and
 * duration. The single instance from getInstance locks on itself for each database call and
 * brackets it with DbAccessor's openConnection and closeConnection, which share one
 * reference-counted connection. Lookups build a BookingData from the cursor, list queries return a
 * DbCursor whose close releases the connection, and save tries update before insert.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BookingDao
    extends DbAccessor
{
    /**
     * Projection used by both queries in this class, so the cursor handed to the BookingData
     * constructor always has these columns; the names must match createTable.
     */
    private static final String[] columns = {
        "_id",
        "booking_phase",
        "json",
        "driver_id",
        "booking_pk",
        "date",
        "overridden_price",
        "overridden_distance",
        "overridden_duration",
        "extras_modified",
    };

    private static volatile BookingDao instance = null;

    private BookingDao(final Application context)
    {
        this.appContext = context;
    }

    /**
     * Double-checked lazy singleton: the context from the first call is kept and contexts passed
     * later are ignored, and the volatile field makes the built instance visible to other threads.
     */
    public static BookingDao getInstance(final Application context)
    {
        if (instance == null) {
            synchronized (BookingDao.class) {
                if (instance == null) {
                    instance = new BookingDao(context);
                }
            }
        }
        return instance;
    }

    public static void createTable(final SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE booking" +
            "(" +
            "_id INTEGER PRIMARY KEY," +
            "driver_id INTEGER KEY," +
            "booking_phase INTEGER KEY," +
            "booking_pk TEXT," +
            "date DATE KEY," +
            "overridden_price REAL KEY," +
            "overridden_distance REAL KEY," +
            "overridden_duration INTEGER KEY," +
            "extras_modified INTEGER KEY," +
            "json TEXT" +
            ")");
    }

    public static void dropTable(final SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS 'booking'");
    }

    /**
     * Drops and recreates the table whatever the versions are, so every stored booking is lost on
     * a schema version change.
     */
    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        dropTable(db);
        createTable(db);
    }

    public long insert(final BookingData bookingData)
    {
        return insertForDriver(bookingData.getDriverId(), bookingData);
    }

    /**
     * The driver id comes from the argument, not from the booking; insert() is the variant that
     * passes the booking's own driver id. SQLiteDatabase.insert returns -1 on failure, and that
     * value is then stored as the local id as well.
     */
    public long insertForDriver(final long driverLocalId, final BookingData bookingData)
    {
        synchronized(instance) {
            final ContentValues values = new ContentValues();

            // an already set localId is kept, but reported
            if (bookingData.getLocalId() >= 0)
            {
                values.put("_id", bookingData.getLocalId());
                Logger.logError("FIXME, localId should not be set (to a valid value) for (a new) objects to be inserted. This should never happen, localId = " + bookingData.getLocalId());
            }

            values.put("driver_id", driverLocalId);
            values.put("booking_pk", bookingData.getPk());
            values.put("json", bookingData.getRawJson().toString());
            values.put("booking_phase", bookingData.getPhase());
            values.put("date", bookingData.getPickupTime().getTime());

            // A null override is written as SQL NULL, meaning no override is stored.
            final Double overridePrice = bookingData.getOverriddenPrice();
            if (overridePrice == null) {
                values.putNull("overridden_price");
            }
            else {
                values.put("overridden_price", overridePrice);
            }
            final Double overrideDistance = bookingData.getOverriddenDistance();
            if (overrideDistance == null) {
                values.putNull("overridden_distance");
            }
            else {
                values.put("overridden_distance", overrideDistance);
            }
            final Integer overrideDuration = bookingData.getOverriddenDuration();
            if (overrideDuration == null) {
                values.putNull("overridden_duration");
            }
            else {
                values.put("overridden_duration", overrideDuration);
            }
            // The boolean is stored as 1 or 0 in an INTEGER column.
            values.put("extras_modified", (bookingData.isExtrasModified() ? 1 : 0));

            openConnection();
            final long id = database.insert("booking", null, values);
            // Writing the id back lets a later update() find the row by _id instead of by pk and
            // driver.
            bookingData.setLocalId(id);
            closeConnection();

            return id;
        }
    }

    /**
     * @return the first matching BookingData, or null if none is found
     */
    public BookingData findById(final long driverLocalId, final Long bookingLocalId)
    {
        // Both the row id and the driver id must match, so a booking stored under another driver
        // is not found even with the right id.
        return findWhere(String.format(
            "%s=? AND %s=?",
            "_id",
            "driver_id"),
            new String[] {
                String.valueOf(bookingLocalId),
                String.valueOf(driverLocalId)
        });
    }

    /**
     * @return the first matching BookingData, or null if none is found or the arguments are invalid
     */
    public BookingData findByPk(final long driverLocalId, final String bookingPk)
    {

        // Rejects a negative driver id or a null pk before any connection is opened.
        if (driverLocalId < 0 || bookingPk == null) {
            return null;
        }

        return findWhere(
            String.format(
                "%s=? AND %s=?",
                "booking_pk",
                "driver_id"),
                new String[] {
                    bookingPk,
                    String.valueOf(driverLocalId)
            });
    }

    /**
     * Runs a DISTINCT query limited to one row with no ordering, so with several matches the row
     * returned is whichever SQLite yields first. A null cursor, zero rows, a failed moveToFirst or
     * any exception, including one from the BookingData constructor, leaves the result null.
     */
    public BookingData findWhere(final String selection, final String[] selectionArgs)
    {
        synchronized (instance) {
            BookingData bookingData = null;

            final String groupBy = null;
            final String having = null;
            final String orderBy = null;
            final String limit = "1";
            openConnection();
            Cursor cursor = null;
            try {
                cursor = database.query(true, "booking", columns, selection, selectionArgs, groupBy, having, orderBy, limit);

                if (cursor == null) {
                    Logger.logError("Query failed for id");
                    bookingData = null;
                }
                else {
                    if (cursor.getCount() < 1) {
                        bookingData = null;
                    }
                    else if (cursor.moveToFirst()) {
                        bookingData = new BookingData(cursor);
                    }
                    try {
                        cursor.close();
                    } catch (final Exception x) {
                        // ignore
                    }
                }
            }
            // errors are logged and leave the result null; a cursor left open by them is closed
            catch (final Exception x) {
                Logger.logException("Query failed", x);
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached even after an exception, because the catch above handles it, so the
            // connection reference is always released.
            closeConnection();

            return bookingData;
        }
    }

    /*
     * returns a cursor of bookings, caller must call close() when done with cursor
     */
    public DbCursor queryByPhases(final long driverLocalId, final int[] phases) {
        return queryByPhasesSorted(driverLocalId, phases, null);
    }

    /**
     * For driver 7 and phases {2, 5} the loop adds 'booking_phase=? OR ' for every phase but the
     * last, leaving i at 1, and the closing term adds the last one: 'driver_id=? AND (
     * booking_phase=? OR booking_phase=? ) ' with arguments 7, 2, 5. A null or empty array selects
     * all of the driver's bookings.
     */
    public DbCursor queryByPhasesSorted(final long driverLocalId, final int[] phases, final String order) {
        String selection = String.format("%s=?", "driver_id");
        final List<String> selectionStrings = new ArrayList<String>();
        selectionStrings.add(String.valueOf(driverLocalId));
        if (phases != null && phases.length > 0) {
            selection += " AND ( ";
            int i;
            for (i = 0; i < phases.length - 1; i++) {
                selection += String.format("%s=? OR ", "booking_phase");
                selectionStrings.add(String.valueOf(phases[i]));
            }
            selection += String.format("%s=? ) ", "booking_phase");
            selectionStrings.add(String.valueOf(phases[i]));
        }

        synchronized(instance) {
            final Cursor cursor;
            openConnection();
            // Without an order the latest pickup date comes first; a supplied string is passed
            // unchanged as the ORDER BY clause, so it must be valid SQL over these columns.
            final String orderBy = order == null ?
                "date DESC" :
                order;
            // No closeConnection here: the reference stays counted until the caller closes the
            // returned DbCursor, which calls closeConnection on this DAO.
            cursor = database.query("booking", columns, selection, selectionStrings.toArray(new String[selectionStrings.size()]), null, null, orderBy );
            return new DbCursor(this, cursor);
        }
    }

    /**
     * Monitors are reentrant, so the nested locks in update and insert do not block, and no other
     * locked call of this DAO runs between the failed update and the insert. Any update result
     * other than exactly one row leads to an insert, and success then means a non-negative row id.
     */
    public boolean save(final BookingData data)
    {
        Logger.logDebug("booking = " + data.getBookingKey());
        synchronized (instance) {
            boolean result = this.update(data);

            if (!result) {
                Logger.logDebug("Update failed, because data not found. Inserting instead, booking = " + data.getBookingKey());

                final long localId = insert(data);
                result = (localId >=0);
            }

            return result;
        }
    }

    /**
     * Rewrites every column except _id and driver_id and returns true only when exactly one row
     * changed.
     */
    public boolean update(final BookingData data)
    {
        boolean result = false;
        final ContentValues values = new ContentValues();
        values.put("booking_pk", data.getPk());
        values.put("booking_phase", data.getPhase());
        values.put("date", data.getPickupTime().getTime());
        values.put("json", data.getRawJson().toString());
        final Double overridePrice = data.getOverriddenPrice();
        // Putting NULL explicitly clears an override stored earlier; leaving the key out would
        // keep the old value.
        if (overridePrice == null) {
            values.putNull("overridden_price");
            }
        else {
            values.put("overridden_price", overridePrice);
        }
        final Double overrideDistance = data.getOverriddenDistance();
        if (overrideDistance == null) {
            values.putNull("overridden_distance");
        }
        else {
            values.put("overridden_distance", overrideDistance);
        }
        final Integer overrideDuration = data.getOverriddenDuration();
        if (overrideDuration == null) {
            values.putNull("overridden_duration");
        }
        else {
            values.put("overridden_duration", overrideDuration);
        }
        values.put("extras_modified", (data.isExtrasModified() ? 1 : 0));

        final ArrayList<String> whereStrings = new ArrayList<String>();
        String where;
        // A valid local id selects the row directly; otherwise pk and driver id are used, unless
        // the driver id is negative too. For localId -1 and driverId -1 the query is '_id=?' with
        // '-1', which finds nothing because automatically assigned row ids are positive, so false
        // is returned.
        if (data.getLocalId() >= 0 || data.getDriverId() < 0) {
            whereStrings.add(String.valueOf(data.getLocalId()));
            where = "_id=?";
        }
        else {
            whereStrings.add(data.getPk());
            whereStrings.add(String.valueOf(data.getDriverId()));
            where = "booking_pk=? AND driver_id=?";
        }

        int rows;
        // Only the database call is locked; the values above are read from the caller's object
        // outside the lock.
        synchronized(instance) {
            openConnection();
            rows = database.update("booking", values, where, whereStrings.toArray(new String[whereStrings.size()]));
            closeConnection();
        }
        if (rows == 1) {
            result = true;
        }
        else if (rows > 1) {
            Logger.logError("More than one row updated. Database is corrupted.");
        }
        else {
            if (data.getLocalId() >= 0 || data.getDriverId() < 0) {
                Logger.logDebug("Nothing updated, no data found matching the localId.");
            }
            else {
                Logger.logDebug("Nothing updated. localId is invalid and row not found found based on bookingPk and localDriverId.");
            }
        }
        return result;
    }

    /**
     * @return true if at least one row has been deleted
     */
    public boolean deleteForDriver(final long driverLocalId, final BookingData booking)
    {
        return deleteByPk(driverLocalId, booking.getPk());
    }

    /**
     * @return true if at least one row has been deleted
     */
    public boolean deleteByPk(final long driverLocalId, final String pk)
    {
        return deleteWhere(String.format(
                "%s=? AND %s=?",
                "driver_id",
                "booking_pk"),
                new String[] {
                    String.valueOf(driverLocalId),
                    String.valueOf(pk)
        });
    }

    /**
     * @return true if at least one row has been deleted
     */
    protected boolean deleteWhere(final String selection, final String[] selectionArgs)
    {
        // A null selection makes SQLiteDatabase.delete remove every booking; the result is true
        // when at least one row went.
        synchronized(instance) {
            openConnection();
            final int affectedRows = database.delete("booking", selection, selectionArgs);
            closeConnection();
            return affectedRows > 0;
        }
    }

    /**
     * Builds the same phase clause as queryByPhasesSorted, so null or empty phases delete all
     * bookings of the driver; the connection is opened before the clause is built.
     */
    public boolean deleteByPhases(final long driverLocalId, final int[] phases) {
        synchronized (instance) {
            openConnection();
            String selection = String.format("%s=?", "driver_id");
            final List<String> selectionStrings = new ArrayList<String>();
            selectionStrings.add(String.valueOf(driverLocalId));
            if (phases != null && phases.length > 0) {
                selection += " AND ( ";
                int i;
                for (i = 0; i < phases.length - 1; i++) {
                    selection += String.format("%s=? OR ", "booking_phase");
                    selectionStrings.add(String.valueOf(phases[i]));
                }
                selection += String.format("%s=? ) ", "booking_phase");
                selectionStrings.add(String.valueOf(phases[i]));
            }
            int affectedRows = database.delete("booking", selection, selectionStrings.toArray(new String[selectionStrings.size()]));
            closeConnection();
            return affectedRows > 0;
        }
    }
}
