/*
 * Wraps the SQLite table named history, whose rows hold a street name and a house number keyed by
 * _id. open() must run before any other method, since it creates the helper and gets the writable
 * database that the insert, delete, query and update methods use. The cursors returned by queries
 * are left for the caller to close or manage.
 */
package com.bratero.taksivilnius;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bratero.taksivilnius.db.DatabaseHelper;

public class HistoryDbAdapter {
	public static final String KEY_ROWID = "_id";
	
	public static final String KEY_STREET_NAME = "street_name";
    public static final String KEY_HOUSE_NUMBER = "house_nr";
    
    private static final String DATABASE_TABLE = "history";
    
    /** Each instance has its own helper, so close() closes this instance's database only. */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
	
	private final Context mCtx;
	
	public HistoryDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	public HistoryDbAdapter open() throws SQLException {
        // Each call reuses the helper, whose database handle stays open until close().
        if (mDbHelper == null) {
        	mDbHelper = new DatabaseHelper(mCtx);
        }
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Requires an earlier open(), because mDbHelper is null until then.
     */
    public void close() {
    	mDbHelper.close();
    }
	
	public long createRow(String street_name, String house_number) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STREET_NAME, street_name);
        initialValues.put(KEY_HOUSE_NUMBER, house_number);
        
        // Returns the new row id, or -1 when the insert fails.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
	
	public boolean deleteRow(long rowId) {
    	// The id is appended as a number to the WHERE clause. True means at least one row was
    	// removed.
    	return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
	
	public Cursor fetchAllRows() {
    	// Sorting by _id descending puts the highest ids, and so the newest inserts, first.
    	return mDb.query(DATABASE_TABLE, new String[] {
    			KEY_ROWID, KEY_STREET_NAME, KEY_HOUSE_NUMBER,}, null, null, null, null, KEY_ROWID + " DESC");
    }
	
	public Cursor find(long rowId) throws SQLException {
    	// A distinct query for a single id. With no matching row, moveToFirst finds no row, so a
    	// later column read throws.
    	Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
    			KEY_ROWID, KEY_STREET_NAME, KEY_HOUSE_NUMBER,}, 
    				KEY_ROWID + "=" + rowId, null, null, null, null, null);
    	if (mCursor != null) {
    		mCursor.moveToFirst();
    	}
    	return mCursor;
	}
	
	public boolean updateRow(long rowId, String street_name, String house_number) {
        ContentValues args = new ContentValues();
        args.put(KEY_STREET_NAME, street_name);
        args.put(KEY_HOUSE_NUMBER, house_number);
                
        // True when at least one row changed. An unknown id gives false.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
	
}
