/*
 * Keeps an event log in the event_log table, one row per event with its user, date, reference type
 * and pk, status and text. The single instance from getInstance locks on itself for each database
 * call and brackets it with openConnection and closeConnection, except queryByUser, whose DbCursor
 * releases the connection when closed. Rows go in through insertForUser and come back one at a
 * time through findWhere or as a cursor per user.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.Logger;

public class EventLogDao
    extends DbAccessor
{
    protected static final String[] columns = {
        "_id",
        "user_id",
        "date",
        "reference_type",
        "reference_pk",
        "event",
        "event_type"
    };

    private static volatile EventLogDao instance = null;

    private EventLogDao(final Application context)
    {
        this.appContext = context;
    }

    public static EventLogDao getInstance(final Application context)
    {
        if (instance == null) {
            synchronized (EventLogDao.class) {
                if (instance == null) {
                    instance = new EventLogDao(context);
                }
            }
        }
        return instance;
    }

    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE event_log" +
            "(" +
            "_id INTEGER PRIMARY KEY," +
            "user_id INTEGER KEY," +
            "date DATE KEY," +
            "reference_type INTEGER KEY," +
            "reference_pk TEXT," +
            "event_type INTEGER KEY," +
            "event TEXT" +
            ")");
    }

    public static void dropTable(final SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS 'event_log'");
    }

    /**
     * Drops and recreates, so the whole log is lost on any schema version change.
     */
    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        dropTable(db);
        createTable(db);
    }

    public long insert(final EventData data)
    {
        return insertForUser(data.getUserId(), data);
    }

    /**
     * Only the database call runs under the lock; the values are built before it from the caller's
     * object. The generated row id, or -1 on failure, is written back as the event id.
     */
    public long insertForUser(final long userLocalId, final EventData data)
    {
        Logger.logDebug("DB_OP INSERT");
        final ContentValues values = new ContentValues();

        // an already set localId is kept, but reported
        if (data.getEventId() >= 0) {
            values.put("_id", data.getEventId());
            Logger.logError("FIXME, localId should not be set (to a valid value) for (a new) objects to be inserted. This should never happen, localId = " + data.getEventId() );
        }

        values.put("user_id", userLocalId);
        values.put("reference_type", data.getType() );
        values.put("reference_pk", data.getReferencePk() );
        values.put("date", data.getDate().getTime());
        // The event_type column receives getStatus() and reference_type receives getType(); the
        // names differ, so keep both sides in step when changing either.
        values.put("event_type", data.getStatus());
        values.put("event", data.getEvent() );

        synchronized(instance) {
            openConnection();
            final long localId = database.insert("event_log", null, values);
            data.setEventId(localId);
            closeConnection();
            return localId;
        }
    }

    /**
     * @return EventData if exactly one result is found, null otherwise
     */
    public EventData findById(final long userLocalId, final Long eventLocalId) {

        return findWhere(String.format(
                "%s=? AND %s=?",
                "_id",
                "user_id"),
                new String[] {
                    String.valueOf(eventLocalId),
                    String.valueOf(userLocalId)
                }
            );
    }

    /**
     * Unlike the booking lookup, this reads all distinct matches and requires exactly one: zero or
     * several rows are logged and give null, as does a null cursor. Exceptions are swallowed
     * without logging, and closeConnection still runs after them.
     */
    public EventData findWhere(final String selection, final String[] selectionArgs) {
        Logger.logDebug("DB_OP GET_BY_WHERE");
        synchronized (instance) {
            EventData data = null;
            final String groupBy = null;
            final String having = null;
            final String orderBy = null;
            final String limit = null;
            openConnection();

            Cursor cursor = null;
            try {
                cursor = database.query(true, "event_log", columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                if (cursor == null) {
                    Logger.logError("Query failed for id");
                    data = null;
                }
                else {
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            data = new EventData(cursor);
                        }
                    } else {
                        Logger.logError("Wrong number of rows for. cnt: " + cursor.getCount() + " (needs 1)");
                    }
                    try {
                        cursor.close();
                    } catch (final Exception x) {
                        // ignore
                    }
                }
            }
            // errors leave the result null
            catch (final Exception x) {
            }
            closeConnection();
            return data;
        }
    }

    /*
     * returns a cursor of events, caller must call close() when done with cursor
     */
    public DbCursor queryByUser(final long userLocalId) {
        Logger.logDebug("DB_OP GET_ALL");

        final String selection = "user_id=?";
        final String orderBy = "date DESC";
        final String[] selectionArgs = new String[] {String.valueOf(userLocalId)};

        synchronized(instance) {
            final Cursor cursor;

            openConnection();
            cursor = database.query("event_log", columns, selection, selectionArgs, null, null, orderBy);

            return new DbCursor(this, cursor);
        }
    }
}
