/*
 * Logs received push messages per user in the SQLite table raw_push_log, with channel, status,
 * type, reference id, receive time and the raw JSON payload. insert writes the row and copies the
 * new _id back into the PushMessageData. updateStatus later rewrites status and ref_id for that
 * _id. Single-row reads go through getByWhere, which needs exactly one match, while getAllForUser
 * hands back a DbCursor over a connection that is still open.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorsavia.android.driver.model.PushMessageData;
import com.cylavik.util.Logger;

import java.util.ArrayList;

public class RawPushLogStore extends DbAccessor {

  /**
   * Static projection used by every read. PushMessageData is built from these columns.
   */
  protected final static String[] columns = {
      BaseColumns._ID,
      "user_id",
      "receive_date",
      "channel",
      "status",
      "json_payload",
      "type",
      "ref_id",
  };

  private static volatile RawPushLogStore instance = null;

  private RawPushLogStore(Application application) {
    appContext = application;
  }

  public static RawPushLogStore getInstance(Application application) {
    if (instance == null) {
      synchronized (RawPushLogStore.class) {
        if (instance == null) {
          instance = new RawPushLogStore(application);
        }
      }
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE " +
                         "raw_push_log(" +
                         BaseColumns._ID + " INTEGER PRIMARY KEY," +
                         "user_id INTEGER KEY," +
                         "receive_date INTEGER KEY," +
                         "channel TEXT," +
                         "status TEXT," +
                         "type TEXT," +
                         "ref_id TEXT," +
                         "json_payload TEXT" +
                         ")");
  }

  public static void dropTable(SQLiteDatabase database) {
    database.execSQL("DROP TABLE IF EXISTS 'raw_push_log'");
  }

  /**
   * Any upgrade drops the log and recreates it empty.
   */
  public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    dropTable(database);
    createTable(database);
  }

  /**
   * Only status and ref_id change. All other columns keep their inserted values.
   */
  public boolean updateStatus(PushMessageData data) {
    Logger.logDebug("DB_OP UPDATE");
    String where;

    ContentValues values = new ContentValues();

    values.put("status", data.getStatus());
    values.put("ref_id", data.getRefId());

    where = "_id=?";

    String[] whereArgs = {String.valueOf(data.getId())};

    int rows = 0;
    synchronized (instance) {
      openConnection();
      rows = database.update("raw_push_log", values, where, whereArgs);
      closeConnection();
    }

    if (rows == 1) {
      return true;
    }

    // Zero rows with a non-negative id means no row has that _id. A negative id is logged as
    // invalid instead.
    if (rows > 1) {
      Logger.logError("More than one row updated. Database is corrupted.");
    } else if (data.getId() >= 0) {
      Logger.logError("Nothing updated, no data matching to localId found.");
    } else {
      Logger.logError("Nothing updated. localId is invalid.");
    }

    return false;
  }

  public long insert(long userId, PushMessageData data) {
    Logger.logDebug("DB_OP INSERT");
    ContentValues values = new ContentValues();

    // Here a set id is written as _id, so the row keeps that id. If a row with that id already
    // exists, the insert fails, and -1 is returned and stored on data.
    if (data.getId() >= 0) { //check if localId is valid
      values.put(BaseColumns._ID, data.getId());

      Logger.logError("FIXME, localId should not be set (to a valid value) for " +
                          "(a new) objects to be inserted. This should never happen, localId = " +
                          data.getId());
    }
    values.put("user_id", data.getUserId());
    values.put("channel", data.getChannel());
    // Stored in milliseconds, e.g. 1500 ms stays 1500, and ordering uses this value.
    values.put("receive_date", data.getReceiveDate().getTime());
    values.put("status", data.getStatus());
    values.put("type", data.getType());
    values.put("ref_id", data.getRefId());
    values.put("json_payload", data.getPayload().toString());

    synchronized (instance) {
      openConnection();
      long localId = database.insert("raw_push_log", null, values);
      data.setId(localId);
      closeConnection();
      return localId;
    }
  }

  public PushMessageData getByIdAndUser(long userId, Long id) {
    // Both the id and the user must match, so an id belonging to another user returns null. A null
    // id is bound as the text "null".
    return getByWhere(String.format("%s=? AND %s=?", "_id",
                                    "user_id"),
                      new String[]{String.valueOf(id), String.valueOf(userId)});
  }

  public PushMessageData getByWhere(String where, String[] args) {
    Logger.logDebug("DB_OP GET_BY_WHERE");
    PushMessageData messageData = null;
    Cursor cursor = null;

    synchronized (RawPushLogStore.instance) {
      openConnection();
      try {
        cursor = database.query(
            true, "raw_push_log", columns, where, args, null, null, null,
            null);
        if (cursor == null) {
          Logger.logError("Query failed for id");
        } else {
          // Any count other than one is logged and leaves the result null, e.g. two matches log
          // cnt: 2.
          if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
              messageData = new PushMessageData(cursor);
            }
          } else {
            Logger.logError(
                "Wrong number of rows for. cnt: " + cursor.getCount() + " (needs 1)");
          }
          try {
            cursor.close();
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
        // We don't depend on an exception being thrown if nothing is found.
      }
      // Placed after the catch, so the connection is closed even when the query threw.
      closeConnection();
      return messageData;
    }
  }

  /**
   * Rows come back newest receive_date first. The connection stays open for the returned DbCursor,
   * which is given this store.
   */
  public DbCursor getAllForUser(long userId) {
    Logger.logDebug("DB_OP GET_ALL");

    String whereClause = String
        .format("%s=?", "user_id");
    ArrayList<String> params = new ArrayList<String>();
    params.add(String.valueOf(userId));

    Cursor cursor;
    synchronized (instance) {
      openConnection();

      cursor = database.query("raw_push_log", columns, whereClause,
                              params.toArray(new String[params.size()]),
                              null, null,
                              "receive_date DESC");
    }
    return new DbCursor(this, cursor);
  }

  //delete by user_id
  public boolean deleteByUser(long userId) {
    // Returns true when at least one row was removed, and false when the user had none.
    synchronized (instance) {
      openConnection();

      int rows = database.delete("raw_push_log",
                                 "user_id=?",
                                 new String[]{String.valueOf(userId)});

      closeConnection();

      if (rows <= 0) {
        return false;
      }

      return true;
    }
  }

}
