/*
 * Stores bookmarks as street-name and house-number rows in the SQLite table "bookmarks", with
 * insert, delete, list, single-row lookup and update by row id. `open` must be called first,
 * because only it sets the database handle that the other methods use. `close` releases that
 * handle through the helper, and a later `open` gets a new one.
 */
package com.bratero.taksivilnius.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class BookmarksAdapter {

    public static final String KEY_HOUSE_NUMBER = "house_nr";
    public static final String KEY_STREET_NAME = "street_name";
    public static final String KEY_ROWID = "_id";

    private final Context mCtx;
    /** Each instance has its own helper, so close acts on this instance's database only. */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static final String DATABASE_TABLE = "bookmarks";
    
    public BookmarksAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public BookmarksAdapter open() throws SQLException {
        // Opening again reuses the helper; after close it opens a new database handle.
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
        }
        // `mDb` is set only here, so any other method called before `open` has no database.
        mDb = mDbHelper.getWritableDatabase();
        
        return this;
    }

    public void close() {
        // Valid only after `open`, because the helper is created there.
        mDbHelper.close();
    }

    public long createRow(String sName, String nr) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STREET_NAME, sName);
        initialValues.put(KEY_HOUSE_NUMBER, nr);

        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteRow(long rowId) {

        // The where clause is built from the numeric id, and the method returns true only if a row
        // was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllRows() {

        // Ordered by `_id` descending, so rows with the highest ids come first.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_STREET_NAME,
        		KEY_HOUSE_NUMBER}, null, null, null, null, KEY_ROWID+" DESC");
    }

    public Cursor find(long rowId) throws SQLException {

        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                        KEY_STREET_NAME, KEY_HOUSE_NUMBER}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            // Moves to the matching row. If no row matches, the cursor is empty and the caller
            // must check before reading.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean updateRow(long rowId, String sName, String nr) {
        ContentValues args = new ContentValues();
        args.put(KEY_STREET_NAME, sName);
        args.put(KEY_HOUSE_NUMBER, nr);

        // True only when a row with this id existed and was changed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
