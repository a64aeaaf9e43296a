/*
 * Gives each name in TABLES the same three-column schema when the database file is first made, and
 * rebuilds every table on a version change.
 */
package com.bratero.taksivilnius.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: the "history" and "bookmarks" tables, each of street and house rows. */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "taksivilnius.db";
	private static final int DATABASE_VERSION = 1;
	private static final String[] TABLES = {"history", "bookmarks"};

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			// AUTOINCREMENT keeps ids growing, so SQLite never reuses the id of a deleted row.
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "street_name TEXT, house_nr TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Both tables are dropped and recreated empty, so stored history and bookmarks are lost;
		// raise DATABASE_VERSION only with that in mind.
		onCreate(db);
	}
}
