/*
 * Stores offices per local driver in the SQLite table office, keeping name, stage and server pk in
 * their own columns next to the full JSON. Single lookups go through getByWhere, which yields an
 * OfficeData only when exactly one distinct row matches. The stage query instead returns a
 * DbCursor that wraps a live cursor together with this store. Writes lock on the singleton, open
 * the inherited connection, run one statement and close it. Updates address a row either by _id or
 * by pk plus driver id, and deletes remove whole sets of stages for one driver.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.Logger;

import java.util.ArrayList;

public class OfficeStore extends DbAccessor {

  /**
   * Projection shared by the single-row lookups and the stage cursor. OfficeData is built from
   * these columns.
   */
  private static final String[] columns = {
      BaseColumns._ID,
      "local_driver_id",
      "pk",
      "name",
      "driver_stage",
      "json"
  };

  private static volatile OfficeStore instance = null;

  private OfficeStore(Application app) {
    appContext = app;
  }

  public static OfficeStore getInstance(Application app) {
    if (instance == null) {
      synchronized (OfficeStore.class) {
        if (instance == null) {
          instance = new OfficeStore(app);
        }
      }
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE " +
                         "office(" +
                         BaseColumns._ID + " INTEGER PRIMARY KEY," +
                         "local_driver_id INTEGER KEY," +
                         "name TEXT KEY," +
                         "driver_stage INTEGER KEY," +
                         "pk TEXT KEY," +
                         "json TEXT KEY" +
                         ")");
  }

  public static void dropTable(SQLiteDatabase database) {
    database.execSQL("DROP TABLE IF EXISTS 'office'");
  }

  /**
   * Whatever the versions, any upgrade drops and recreates the table, discarding stored offices.
   */
  public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    dropTable(database);
    createTable(database);
  }

  public long insert(OfficeData data) {

    Logger.logDebug("DB_OP INSERT");

    ContentValues values = new ContentValues();
    values.put("local_driver_id", data.getDriverLocalId());
    values.put("name", data.getName());
    values.put("driver_stage", data.getDriverStage());
    values.put("pk", data.getPk());
    values.put("json", data.getJson().toString());

    // An id that is already set is only logged. _id is not among the values, so SQLite picks a new
    // one, which then overwrites the object's id.
    if (data.getId() >= 0) { //check if localId is valid
      Logger.logError("FIXME, localId should not be set (to a valid value) for " +
                          "(a new) objects to be inserted. This should never happen, localId = " +
                          data.getId());
    }

    synchronized (instance) {
      openConnection();
      long localId = database.insert("office", null, values);
      // The id written back is -1 when the insert fails, since SQLiteDatabase.insert reports
      // errors that way.
      data.setId(localId);
      closeConnection();
      return localId;
    }
  }

  /**
   * Returns null when no row, or more than one row, matches this driver and pk.
   */
  public OfficeData getByDriverIdAndPk(long driverLocalId, String pk) {
    return getByWhere("local_driver_id=? AND " +
                          "pk=?",
                      new String[]{String.valueOf(driverLocalId), pk});
  }

  public OfficeData getByDriverIdAndId(long localDriverId, long localId) {
    return getByWhere("local_driver_id=? AND " +
                          BaseColumns._ID + "=?",
                      new String[]{String.valueOf(localDriverId), String.valueOf(localId)});
  }

  /**
   * The connection is opened but not closed here, because the rows are still read through the
   * returned DbCursor, which is given this store. Rows are ordered by name ascending.
   */
  public DbCursor getCursorByDriverIdAndStage(long localDriverId, long stage) {
    Logger.logDebug("GET_BY_STAGE");
    Cursor cursor;
    String[] selectionArgs = {String.valueOf(localDriverId), String.valueOf(stage)};
    synchronized (instance) {
      openConnection();
      cursor = database.query(
          "office",
          columns,
          "local_driver_id=? AND " +
              "driver_stage=?",
          selectionArgs,
          null,
          null,
          "name ASC");
    }
    return new DbCursor(this, cursor);
  }

  protected OfficeData getByWhere(String where, String[] args) {
    Logger.logDebug("DB_OP GET_BY_WHERE");
    OfficeData office = null;
    Cursor cursor = null;

    synchronized (OfficeStore.instance) {
      openConnection();
      try {
        // The leading true asks for distinct rows, so identical duplicate rows collapse before the
        // count check.
        cursor = database.query(
            true, "office", columns, where, args, null, null, null, null);
        if (cursor == null) {
          Logger.logError("Query failed for where: " + where);
        } else {
          // Zero matches and several matches both leave the result null, so callers cannot tell a
          // miss from an ambiguous match.
          if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
              office = new OfficeData(cursor);
            }
          }
          try {
            cursor.close();
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
        // We don't depend on an exception being thrown if nothing is found.
      }
      // Placed after the catch, so the connection is closed on both the normal and the exception
      // path.
      closeConnection();
      return office;
    }
  }

  public boolean update(OfficeData office) {
    Logger.logDebug("DB_OP UPDATE");

    ContentValues values = new ContentValues();

    values.put("driver_stage", office.getDriverStage());
    values.put("local_driver_id", office.getDriverLocalId());
    values.put("name", office.getName());
    values.put("pk", office.getPk());
    values.put("json", office.getJson().toString());

    int rows = 0;
    String where;
    ArrayList args = new ArrayList();
    // Chooses the key. A set id, or a negative driver id, means update by _id; otherwise the row
    // is found by pk and driver. E.g. id -1 with driver 7 gives pk=? AND local_driver_id=? with
    // [pk, "7"], while id 3 gives _id=? with ["3"].
    if (office.getId() >= 0 || office.getDriverLocalId() < 0) { //check if localId is valid
      where = BaseColumns._ID + "=?";
      args.add(String.valueOf(office.getId()));
    } else {
      where = "pk=? AND local_driver_id=?";
      args.add(office.getPk());
      args.add(String.valueOf(office.getDriverLocalId()));
    }

    synchronized (instance) {
      openConnection();
      rows = database.update("office", values, where,
                             (String[]) args.toArray(new String[args.size()]));
      closeConnection();
    }

    // Exactly one changed row counts as success. The branches below only pick the log message for
    // zero rows or for several.
    if (rows == 1) {
      return true;
    }

    if (rows > 1) {
      Logger.logError("More than one row updated. Database is corrupted.");
    } else if (office.getId() >= 0 || office.getDriverLocalId() < 0) {
      Logger.logDebug("Nothing updated, no data found matching the localId.");
    } else {
      Logger.logDebug("Nothing updated. localId is invalid and row not found found based on " +
                          "officePk and localDriverId.");
    }

    return false;
  }

  public boolean deleteByStages(long driverLocalId, int[] stages) {
    boolean res = false;

    int n;
    // A null or empty stage array deletes nothing and returns false. n is assigned only when
    // stages is non-null.
    if (stages != null && (n = stages.length) > 0) {
      ArrayList args = new ArrayList();
      final String DB_COL_OFFICE_STAGE = "driver_stage";

      String where = "local_driver_id=? AND (";

      args.add(String.valueOf(driverLocalId));

      // Adds one placeholder per stage, joined by OR. E.g. stages {2, 5} give local_driver_id=?
      // AND (driver_stage=? OR driver_stage=?) with args [driverId, "2", "5"].
      for (int i = 0; ; i++) {

        args.add(String.valueOf(stages[i]));
        where += DB_COL_OFFICE_STAGE + "=?";
        if (i >= n - 1) {
          where += ")";
          break;
        }
        where += " OR ";
      }

      int rows;
      synchronized (instance) {
        openConnection();
        // args holds n + 1 entries, so toArray with a size-n array returns a new, correctly sized
        // array.
        rows = database.delete(
            "office",
            where,
            (String[]) args.toArray(new String[n]));
        closeConnection();
      }
      Logger.logDebug("removed " + rows + " offices from the db");
      res = rows > 0;
    }

    return res;
  }
}
