/*
 * Keeps per-user messages in the SQLite table message. Each row holds the message's JSON plus
 * user_id, date and msg_context columns, which are used for filtering and ordering. One lazily
 * created instance serves all callers. Each read or write locks on that instance, opens the
 * connection inherited from DbAccessor, runs one statement and closes it again, so these methods
 * never use the connection at the same time. Reads build one MessageData per cursor row, newest
 * date first.
 */
package com.dorsavia.android.driver.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorsavia.android.driver.model.MessageData;
import com.cylavik.util.Logger;

import java.util.ArrayList;

public class MessageStore extends DbAccessor {
  /**
   * Projection shared by both reads. The date and msg_context columns appear only in the where and
   * order clauses, so they are not in the cursor handed to MessageData.
   */
  private static final String[] columns = {
      BaseColumns._ID,
      "json",
      "user_id"
  };
  /**
   * Volatile so that the double-checked creation in getInstance publishes a fully built store to
   * other threads.
   */
  private static volatile MessageStore instance = null;

  private MessageStore(Application app) {
    appContext = app;
  }

  /**
   * Only the first call's Application is kept. Later calls return the same store whatever they
   * pass.
   */
  public static MessageStore getInstance(Application app) {
    if (instance == null) {
      synchronized (MessageStore.class) {
        if (instance == null) {
          instance = new MessageStore(app);
        }
      }
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE " +
                         "message(" +
                         BaseColumns._ID + " INTEGER PRIMARY KEY," +
                         "user_id INTEGER KEY," +
                         "date DATE KEY," +
                         "msg_context TEXT KEY,"
                         + "json TEXT"
                         + ")");
  }

  public static void dropTable(SQLiteDatabase database) {
    database.execSQL("DROP TABLE IF EXISTS 'message'");
  }

  /**
   * The version numbers are ignored. Any upgrade drops the table and recreates it empty, so stored
   * messages are lost.
   */
  public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    dropTable(database);
    createTable(database);
  }

  public long insert(long userId, MessageData message) {
    Logger.logDebug("DB_OP INSERT");
    ContentValues values = new ContentValues();

    values.put("user_id", userId);
    // Stored in whole seconds, e.g. a Date of 1500 ms becomes 1, so ordering by date only resolves
    // to the second.
    values.put("date", message.getDate().getTime() / 1000);
    values.put("msg_context", message.getContext());
    values.put("json", message.getJson().toString());

    // A valid id here is only logged, not written. SQLite still assigns a fresh _id, which is
    // returned but not set on the message.
    if (message.getId() >= 0) { //check if localId is valid
      Logger.logError("FIXME, localId should not be set (to a valid value) for " +
                          "(a new) objects to be inserted. This should never happen, localId = " +
                          message.getId());
    }

    synchronized (instance) {
      openConnection();
      long localId = database.insert("message", null, values);
      closeConnection();
      return localId;
    }
  }

  public ArrayList getAllForUser(long userId) {
    Logger.logDebug("DB_OP GET_ALL");
    ArrayList messages = new ArrayList();
    String[] selectionArgs = {String.valueOf(userId)};

    synchronized (instance) {
      openConnection();
      // Binding userId as an argument keeps the value out of the SQL text. Rows come back newest
      // date first.
      Cursor cursor = database.query("message", columns, "user_id=?", selectionArgs,
                                     null, null, "date DESC");
      if (cursor != null) {
        while (cursor.moveToNext()) {
          messages.add(new MessageData(cursor));
        }

        cursor.close();
      }

      closeConnection();
      return messages;
    }
  }

  public ArrayList getAllForUserAndContext(long userId, String context) {
    Logger.logDebug("DB_OP GET_ALL");
    ArrayList messages = new ArrayList();
    synchronized (instance) {
      openConnection();
      String whereClause = String
          .format("%s=? AND %s=?", "user_id", "msg_context");
      // String.valueOf turns a null context into the text "null", so a null argument matches only
      // rows whose msg_context is that literal string.
      String[] selectionArgs = {String.valueOf(userId), String.valueOf(context)};

      Cursor cursor = database.query("message", columns, whereClause,
                                     selectionArgs, null, null,
                                     "date DESC");
      if (cursor != null) {
        while (cursor.moveToNext()) {
          messages.add(new MessageData(cursor));
        }
        cursor.close();
      }
      closeConnection();
      return messages;
    }
  }
}
