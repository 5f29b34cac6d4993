package com.dorsavia.android.driver.database;

import android.database.Cursor;

/*
 An DB query wrapper that releases the database when the cursor is closed;
*/
public class DbCursor
{
    private final DbAccessor owner;
    private final Cursor cursor;

    public DbCursor(final DbAccessor owner, final Cursor cursor)
    {
        this.owner = owner;
        this.cursor = cursor;
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    /**
     * Also drops one connection reference held by the owner. Call once per cursor, since an extra
     * call releases a reference taken by another operation.
     */
    public void close()
    {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        owner.closeConnection();
    }
}
