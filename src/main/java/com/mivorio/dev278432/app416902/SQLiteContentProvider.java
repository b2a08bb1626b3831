/*
 * The database helper is obtained once when the system creates the provider, and each write call
 * passes straight through, its return value included.
 */
package com.mivorio.dev278432.app416902;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of a content provider kept in one SQLite database: it opens the subclass's helper and
 * hands insert, update and delete to the subclass's doInsert, doUpdate and doDelete.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Null until onCreate runs.
     */
    protected SQLiteOpenHelper sqlHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri doInsert(Uri uri, ContentValues values);

    public abstract int doUpdate(Uri uri, ContentValues values, String where, String[] whereArgs);

    public abstract int doDelete(Uri uri, String where, String[] whereArgs);

    @Override
    public boolean onCreate() {
        // getDatabaseHelper is called once per provider instance, here.
        sqlHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return doUpdate(uri, values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return doDelete(uri, where, whereArgs);
    }

    /**
     * Passes a null observer, so every observer registered on the URI is notified; meant for
     * subclasses to call after changing rows.
     */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
