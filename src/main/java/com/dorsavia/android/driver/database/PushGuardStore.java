/*
 * Records which pushes have already been handled, as one row per type, key and timestamp in the
 * SQLite table pushguard, so repeated deliveries can be recognised. Each insert...Once method
 * derives a key string from its data and passes it to insertIfAbsent. That method looks for an
 * existing row and inserts only when none is found, returning true just for the first sighting.
 * Both steps run while holding the singleton's lock. The lookup and the insert take the same lock
 * again, which Java allows because monitors are reentrant.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.PingData;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.model.base.BookingOfficeActionRequestBaseData;
import com.cylavik.util.Logger;

public class PushGuardStore extends DbAccessor {

  /**
   * Projection for the lookup. Only _id is read from the result.
   */
  private String[] columns = {
      BaseColumns._ID,
      "pk",
      "type",
      "timestamp",
  };

  private static volatile PushGuardStore instance = null;

  private PushGuardStore(Application application) {
    appContext = application;
  }

  public static synchronized PushGuardStore getInstance(Application application) {
    if (instance == null) {
      synchronized (PushGuardStore.class) {
        if (instance == null) {
          instance = new PushGuardStore(application);
        }
      }
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE " +
                         "pushguard(" +
                         BaseColumns._ID + " INTEGER PRIMARY KEY," +
                         "pk TEXT," +
                         "type TEXT," +
                         "timestamp TEXT" +
                         ")");
  }

  /**
   * Creates the table only when the old version is below 4. E.g. going from 3 to 5 creates it,
   * while going from 4 to 5 leaves the table and its rows untouched.
   */
  public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    if (oldVersion < 4) {
      createTable(database);
    }
  }

  public long insert(String type, String pk, String timestamp) {
    Logger.logDebug("DB_OP INSERT");
    ContentValues values = new ContentValues();
    values.put("type", type);
    // Concatenating with an empty string stores a null pk as the text "null" rather than SQL NULL,
    // which matches how the lookup binds it.
    values.put("pk", pk + "");
    values.put("timestamp", timestamp);

    synchronized (instance) {
      openConnection();
      long localId = database.insert(
          "pushguard",
          null,
          values);
      closeConnection();

      return localId;
    }
  }

  public Long getIdByTypePkTimestamp(String type, String pk, String timestamp) {
    Cursor cursor = null;
    Long id = null;
    String condition;

    // construct where clause
    condition =
        "type=? AND "
            + "pk=? AND "
            + "timestamp=?";
    // The same concatenation is used here, so a null pk is looked up as "null", just as insert
    // stored it.
    String[] arrayParams = {type, pk + "", timestamp};

    synchronized (PushGuardStore.instance) {
      openConnection();

      try {
        cursor = database.query(
            true,
            "pushguard",
            columns, condition, arrayParams, null, null, null, null);
        if (cursor == null) {
          Logger.logError(
              "Query failed for type: " + type + " pk: " + pk
          );
        } else {
          // Only the first matching row's _id is used. The result stays null when nothing matches
          // or the query throws.
          if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
          }

          try {
            cursor.close();
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
        // We don't depend on an exception being thrown if nothing is found.
      }

      closeConnection();
      return id;
    }
  }

  public boolean insertPushMessageOnce(PushMessageData data, String timestamp)
  {
    try {
      if (data == null) {
        return false;
      }

      String type = data.getType();
      String pk = null;

      // Both handled types build the key from the type followed by office_pk and driver_pk, e.g.
      // office-stage with office_pk A and driver_pk B gives office-stageAB. Any other type yields
      // no key and returns false.
      if ("office-stage".equals(type)) {
        pk = type + data.getPayload().getString("office_pk")
            + data.getPayload().getString("driver_pk");
      } else if ("update-fleet".equals(type)) {
        pk = type + data.getPayload().getString("office_pk")
            + data.getPayload().getString("driver_pk");
      }

      if (pk == null) {
        return false;
      }

      return insertIfAbsent(type, pk, timestamp);

    }catch(Exception e){}

    // Reached when reading the payload or the store throws, so a failure reports false, the same
    // as a duplicate.
    return false;
  }

  public boolean insertMessageOnce(MessageData data, String timestamp)
  {
    // Messages are keyed by their text, so two messages with the same text and timestamp count as
    // one.
    return insertIfAbsent("message", data.getText(), timestamp);
  }

  public boolean insertCancelledBookingOnce(BookingOfficeActionRequestBaseData data, String timestamp)
  {
    return insertIfAbsent("cancelled-booking", data.getPk(), timestamp);
  }

  public boolean insertCompletedBookingOnce(BookingOfficeActionRequestBaseData data, String timestamp)
  {
    return insertIfAbsent("completed-booking", data.getPk(), timestamp);
  }

  public boolean insertPingOnce(PingData data, String timestamp)
  {
    // The key is the driver pk followed by the ping value, joined as strings.
    return insertIfAbsent("ping", data.getDriverPk() + data.getPing(), timestamp);
  }

  public boolean insertIfAbsent(String type, String pk, String timestamp) {

    // Holding the lock across lookup and insert turns check-then-insert into a single step for
    // other threads using this store. The result of insert is not checked, so a -1 failure still
    // returns true.
    synchronized (instance) {
      Long result = getIdByTypePkTimestamp(type, pk, timestamp);

      if (result == null) {
        insert(type, pk, timestamp);
        return true;
      } else {
        return false;
      }

    }

  }

}
