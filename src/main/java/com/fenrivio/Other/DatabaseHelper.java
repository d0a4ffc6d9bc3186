/*
 * Defines the SQLite schema of the app's local database: two tables, beacons and events, whose
 * names come from the nested Table enum. SQLiteOpenHelper calls onCreate when the database file is
 * first created and onUpgrade when the stored version is below DATABASE_VERSION; upgrading
 * discards every row and rebuilds both tables through onCreate.
 */
package com.fenrivio.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database name constant
	public static final String DATABASE_NAME = "appsbuilder.db";

	// Database version constant - MUST be incremented when changing database schema
	// otherwise old schema is not upgraded!
	private static final int DATABASE_VERSION = 2;

	/**
	 * Events get their ids from SQLite through AUTOINCREMENT, so ids of deleted rows are not
	 * handed out again; created is a required integer column.
	 */
	private static final String CREATE_EVENTS_TABLE = "CREATE TABLE " + Table.EVENTS.getName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + "data STRING NOT NULL, " + "created INTEGER NOT NULL" + ");";

	/**
	 * Beacon ids use INTEGER PRIMARY KEY without AUTOINCREMENT, so an insert may supply its own
	 * id; message, redirect and distance are required.
	 */
	private static final String CREATE_BEACONS_TABLE = "CREATE TABLE " + Table.BEACONS.getName() + " ( _id INTEGER PRIMARY KEY, " + "uuid TEXT, " + "major INTEGER, " + "minor INTEGER, " + "enabled INTEGER, " + "date_available DATETIME, " + "longitude DOUBLE, " + "latitude DOUBLE, " + "timeout INTEGER, " + "message TEXT NOT NULL, " + "redirect TEXT NOT NULL, " + "distance TEXT NOT NULL" + ");";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Create Tables
		database.execSQL(CREATE_BEACONS_TABLE);
		database.execSQL(CREATE_EVENTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// destroy old data
		database.execSQL("DROP TABLE IF EXISTS " + Table.EVENTS.getName());
		database.execSQL("DROP TABLE IF EXISTS " + Table.BEACONS.getName());

		// create new one
		onCreate(database);
	}

	/**
	 * Table names are kept here so the create and drop statements always refer to the same names.
	 */
	public static enum Table {
		BEACONS("beacons"), EVENTS("events"),

		;

		private final String mTableName;

		Table(final String tableName) {
			mTableName = tableName;
		}

		public String getName() {
			return mTableName;
		}
	}
}
