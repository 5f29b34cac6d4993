/*
 * Stores vehicles per local driver in the SQLite table vehicle, with server pk, active flag and
 * registration plate in columns beside the full JSON. Single lookups, by _id or for the driver's
 * active vehicle, go through getByWhere. It returns a VehicleData only when exactly one distinct
 * row matches. The driver listing returns a DbCursor ordered by plate. Every statement runs under
 * the singleton's lock between openConnection and closeConnection, except the cursor query, whose
 * connection stays open for the returned DbCursor.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorsavia.android.driver.model.VehicleData;
import com.cylavik.util.Logger;

public class VehicleStore extends DbAccessor {

  private static final String[] columns = {
      BaseColumns._ID,
      "local_driver_id",
      "vehicle_pk",
      "json",
      "is_active",
      "car_registration_plate",
  };

  private static volatile VehicleStore instance = null;

  private VehicleStore(Application app) {
    appContext = app;
  }

  public static VehicleStore getInstance(Application app) {
    if (instance == null) {
      synchronized (VehicleStore.class) {
        if (instance == null) {
          instance = new VehicleStore(app);
        }
      }
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE " +
                         "vehicle(" +
                         BaseColumns._ID + " INTEGER PRIMARY KEY," +
                         "local_driver_id INTEGER KEY," +
                         "vehicle_pk TEXT," +
                         "is_active INTEGER KEY," +
                         "car_registration_plate TEXT," +
                         "json TEXT" +
                         ")");
  }

  public static void dropTable(SQLiteDatabase database) {
    database.execSQL("DROP TABLE IF EXISTS 'vehicle'");
  }

  /**
   * Ignores the versions and rebuilds the table empty on every upgrade.
   */
  public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    dropTable(database);
    createTable(database);
  }

  public long insert(VehicleData vehicle) {

    Logger.logDebug("DB_OP INSERT");

    ContentValues values = new ContentValues();

    values.put("local_driver_id", vehicle.getLocalDriverId());
    values.put("vehicle_pk", vehicle.getServerId());
    // getActiveByDriverId matches is_active against "1", so only rows stored with the value 1
    // count as active.
    values.put("is_active", vehicle.isActive());
    values.put("car_registration_plate", vehicle.getRegistration());
    values.put("json", vehicle.getJson().toString());

    // A local id that is already set is only logged. SQLite still assigns a fresh _id, which
    // replaces it on the object.
    if (vehicle.getLocalId() >= 0) { //check if localId is valid
      Logger.logError("FIXME, localId should not be set (to a valid value) for " +
                          "(a new) objects to be inserted. This should never happen, localId = " +
                          vehicle.getLocalId());
    }

    synchronized (instance) {
      openConnection();

      long localId = database.insert("vehicle", null, values);
      vehicle.setLocalId(localId);
      closeConnection();
      return localId;
    }
  }

  /**
   * If a driver has two active vehicles, getByWhere finds two rows and returns null.
   */
  public VehicleData getActiveByDriverId(long driverLocalId) {
    return getByWhere("local_driver_id=? AND " +
                          "is_active=?",
                      new String[]{String.valueOf(driverLocalId), String.valueOf(1)});
  }


  public VehicleData getById(Long localId) {
    // String.valueOf turns a null localId into the text "null", so the lookup then finds no row
    // and returns null.
    return getByWhere(BaseColumns._ID + "=?", new String[]{String.valueOf(localId)});
  }

  public DbCursor getAllForDriver(long driverLocalId) {
    Logger.logDebug("DB_OP GET_ALL");
    Cursor cursor;
    String[] selectionArgs = {String.valueOf(driverLocalId)};

    synchronized (instance) {
      openConnection();
      // The connection is left open for the returned DbCursor. Rows are sorted by plate ascending.
      cursor = database.query(
          "vehicle",
          columns,
          "local_driver_id=?",
          selectionArgs,
          null,
          null,
          "car_registration_plate ASC");
    }

    return new DbCursor(this, cursor);
  }

  protected VehicleData getByWhere(String where, String[] args) {
    Logger.logDebug("DB_OP GET_BY_WHERE");
    VehicleData vehicle = null;
    Cursor cursor = null;

    synchronized (VehicleStore.instance) {
      openConnection();
      try {
        cursor = database.query(
            true, "vehicle", columns, where, args, null, null, null, null);
        if (cursor == null) {
          Logger.logError("Query failed for where: " + where);
        } else {
          // Zero or several matches leave the result null. The distinct query collapses identical
          // duplicate rows before the count.
          if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
              vehicle = new VehicleData(cursor);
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
      return vehicle;
    }
  }

  /**
   * Only is_active is written, keyed by local id. E.g. a vehicle with local id -1 updates nothing
   * and logs that the id is invalid.
   */
  public boolean updateActive(VehicleData vehicle) {

    Logger.logDebug("DB_OP UPDATE");

    ContentValues values = new ContentValues();

    values.put("is_active", vehicle.isActive());

    int rows;
    String where;
    String[] args;

    where = BaseColumns._ID + "=?";
    args = new String[]{String.valueOf(vehicle.getLocalId())};

    synchronized (instance) {
      openConnection();
      rows = database.update("vehicle", values, where, args);
      closeConnection();
    }

    if (rows == 1) {
      return true;
    }

    if (rows > 1) {
      Logger.logError("More than one row updated. Database is corrupted.");
    } else if (vehicle.getLocalId() >= 0) {
      Logger.logError("Nothing updated, no data matching to localId found.");
    } else {
      Logger.logError("Nothing updated. localId is invalid.");
    }

    return false;
  }

  public boolean deleteByDriver(long driverLocalId) {
    String[] args = new String[]{String.valueOf(driverLocalId)};
    boolean res;
    synchronized (instance) {
      openConnection();
      // True when at least one of the driver's vehicles was deleted.
      res = database.delete(
          "vehicle",
          "local_driver_id=?",
          args) > 0;
      closeConnection();
    }

    return res;
  }
}
