/*
 * Stores driver profiles with login, tokens, pin and tracking settings in the user table, keyed by
 * a local _id. The singleton locks on itself around each database call and brackets it with
 * DbAccessor's openConnection and closeConnection; findAll instead hands the open connection to a
 * DbCursor. Profiles are added by insert or replaceProfile, changed in place by update and removed
 * by login, and schema upgrades leave this table untouched.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavia.android.driver.domain.ApiHosts;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.Logger;

import java.util.ArrayList;

public class UserDao
    extends DbAccessor
{
    private static final String TABLE = "user";
    private static volatile UserDao instance = null;

    /**
     * Projection for every query here, so the DriverProfileData cursor constructor receives
     * exactly these columns.
     */
    private static final String [] columns = {
        "_id",
        "pk",
        "login",
        "refresh_token",
        "access_token",
        "pin",
        "name",
        "email",
        "status",
        "tracking_measure",
        "tracking_frequency",
        "base_domain" };

    private UserDao(final Application context)
    {
        this.appContext = context;
    }

    public static UserDao getInstance(final Application context) {
        if (instance == null) {
            synchronized (UserDao.class) {
                if (instance == null) {
                    instance = new UserDao(context);
                }
            }
        }
        return instance;
    }

    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
            "_id INTEGER PRIMARY KEY," +
            "pk TEXT," +
            "login TEXT," +
            "refresh_token TEXT," +
            "access_token TEXT," +
            "pin TEXT," +
            "name TEXT," +
            "email TEXT," +
            "status INTEGER," +
            "tracking_measure INTEGER," +
            "tracking_frequency INTEGER," +
            "base_domain TEXT" +
        ")");
    }

    /**
     * Unlike the other DAOs shown, there is no drop and recreate, so saved logins and tokens
     * survive version changes; a column later added to createTable would not reach existing
     * databases through this method.
     */
    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // the user table is kept as it is on upgrade
    }

    /**
     * Requires exactly one distinct match: zero or several rows are logged and yield null, as does
     * a null cursor, and exceptions are swallowed silently; in each case closeConnection still
     * runs.
     */
    protected DriverProfileData findWhere(final String where, final String[] whereArgs )
    {
        DriverProfileData profile = null;

        Logger.logDebug("DB_OP GET_BY_WHERE");
        synchronized (instance) {
            final String groupBy = null;
            final String having = null;
            final String orderBy = null;
            final String limit = null;

            openConnection();

            Cursor cursor = null;
            try {
                cursor = database.query(true, TABLE, columns, where, whereArgs, groupBy, having, orderBy, limit );
                if (cursor == null) {
                    Logger.logError("Query failed for where: "+where );
                    profile = null;
                }
                else {
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            profile = new DriverProfileData(cursor);
                        }
                    }
                    else {
                        Logger.logError("Wrong number of rows for where: " + cursor.getCount() + " but needs 1");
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

            return profile;
        }
    }

    /**
     * A negative or unknown id finds no row and returns null.
     */
    public DriverProfileData findById(final long driverLocalId)
    {
        return findWhere("_id=?", new String[]{String.valueOf(driverLocalId)});
    }

    /**
     * Lists only profiles whose base_domain equals the current default API host, so profiles saved
     * for another host stay hidden. The lock covers only opening and querying; the connection
     * stays counted until the caller closes the returned DbCursor.
     */
    public DbCursor findAll() {
        Logger.logDebug("DB_OP GET_ALL");
        Cursor cursor;
        synchronized (instance) {
            final String[] selectionArgs;
            final String groupBy = null;
            final String having = null;
            final String orderBy = null;

            openConnection();
            selectionArgs = new String[] { ApiHosts.getDefaultApiHost() };
            cursor = database.query(TABLE, columns, "base_domain=?", selectionArgs, groupBy, having, orderBy);
        }
        return new DbCursor(this, cursor);
    }

    /**
     * Writes ten columns; email is not among them and stays NULL until update sets it.
     */
    public long insert(final DriverProfileData profile)
    {
        Logger.logDebug("DB_OP INSERT");
        final ContentValues values = new ContentValues();

        values.put("login", profile.getLogin());
        values.put("pk", profile.getPk());
        values.put("access_token", profile.getAccessToken());
        values.put("refresh_token", profile.getRefreshToken());
        values.put("pin", profile.getPin());
        values.put("name", profile.getDisplayName());
        values.put("status", profile.getStatus());
        values.put("tracking_measure", profile.getDistanceUnit());
        values.put("tracking_frequency", profile.getTrackingFrequency());
        values.put("base_domain", profile.getBaseDomain());

        // an already set localId is only reported
        if (profile.getId() >= 0)
        {
            Logger.logError("FIXME, localId should not be set (to a valid value) for (a new) objects to be inserted. This should never happen, localId = " + profile.getId());
        }

        synchronized(instance) {
            openConnection();
            // No _id is put in the values, so SQLite always assigns a new one, and setId then
            // replaces whatever id the profile had, with -1 if the insert failed.
            final long localId = database.insert(TABLE, null, values);
            profile.setId(localId);
            closeConnection();

            return localId;
        }
    }

    /**
     * Deletes by login rather than by id, so every row with that login goes; a null profile
     * deletes nothing and returns false.
     */
    public boolean deleteProfile(final DriverProfileData profile)
    {
        if (profile != null) {
            return deleteWhere("login=?", new String[]{profile.getLogin()});
        }
        return false;
    }

    /**
     * Passes clause and arguments unchanged to SQLiteDatabase.delete, where a null clause removes
     * every profile; true means at least one row went.
     */
    public boolean deleteWhere(final String clause, final String[] args) {
        synchronized(instance) {
            openConnection();
            final int result = database.delete(TABLE, clause, args);
            closeConnection();
            return result > 0;
        }
    }

    /**
     * Writes only these seven columns; login, refresh_token, pin and base_domain keep their
     * stored values. Success means exactly one row.
     */
    public boolean update(final DriverProfileData profile)
    {
        Logger.logDebug("DB_OP UPDATE");
        // result starts true and is cleared in every branch where the row count is not exactly
        // one; the two zero-row branches differ only in their log message.
        boolean result = true;
        final ContentValues values = new ContentValues();

        values.put("pk", profile.getPk());
        values.put("access_token", profile.getAccessToken());
        values.put("email", profile.getEmail());
        values.put("status", profile.getStatus());
        values.put("tracking_measure", profile.getDistanceUnit());
        values.put("tracking_frequency", profile.getTrackingFrequency());
        values.put("name", profile.getDisplayName());

        final String where = "_id=?";
        final ArrayList<String> whereStrings = new ArrayList<String>();
        // With a negative id no row matches, and the result is false with the 'localId is invalid'
        // message.
        whereStrings.add(String.valueOf(profile.getId()));

        int rows;
        synchronized(instance) {
            openConnection();
            rows = database.update(TABLE, values, where, whereStrings.toArray(new String[whereStrings.size()]));
            closeConnection();
        }
        if (rows != 1) {
            if (rows > 1) {
                Logger.logError("More than one row updated. Database is corrupted.");
                result = false;
            }
            else {
                if (profile.getId() >= 0) {
                    Logger.logError("Nothing updated, no data matching to localId found.");
                    result = false;
                }
                else {
                    Logger.logError("Nothing updated. localId is invalid.");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Replaces any stored profile with the same login by the given profile.
     */
    public boolean replaceProfile(final DriverProfileData profile)
    {
        // Monitors are reentrant, so the nested locks in deleteWhere and insert do not block and
        // no other locked call of this DAO runs in between. A failed deletion is only a warning,
        // since there may be no earlier profile. The profile receives a new _id, and if the insert
        // fails after the deletion the old row is already gone and false is returned.
        synchronized(instance) {
            if (!deleteProfile(profile)) {
                Logger.logWarn("deletion previous profile failed, possibly there weren't one");
            }
            return insert(profile) >= 0;
        }
    }
}
