/*
 * Logs database corruption and reports it as a custom analytics event; the handler itself takes no
 * action on the corrupted database file.
 */
package com.dorsavia.android.driver.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cylavik.util.Logger;

class CorruptionHandler
    implements DatabaseErrorHandler
{
    @Override
    public void onCorruption(final SQLiteDatabase dbObj)
    {
        Logger.logError("DB Corrupted");
        Answers.getInstance().logCustom(new CustomEvent("DB CORRUPTED"));
    }
}
