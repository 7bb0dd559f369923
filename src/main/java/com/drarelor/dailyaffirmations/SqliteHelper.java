/*
 * Creates the sayings table and the favorites table, whose author_id column is unique so that a
 * saying can be a favorite only once. An upgrade drops and recreates both tables, so favorites are
 * lost, and FirstActivity, finding no sayings, imports them again.
 */
package com.drarelor.dailyaffirmations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SqliteHelper class helps to open the database 
 * and migrate it when there is new database version.
 * It is also responsible for table creation and table deletion.
 */

public class SqliteHelper extends SQLiteOpenHelper 
{
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String DATABASE_NAME = "reminder.db";
		
	private static final String DATABASE_CREATE_ALL = "create table "+ DBAdapter.TABLE_NAME_AUTHOR + " ("+DBAdapter.AUTH_ROW_ID
			+ " integer primary key autoincrement, "+ DBAdapter.AUTH_AUTHOR_NAME +" text not null, "
			+ DBAdapter.AUTH_AUTHOR_SAYINGS +" text not null );"; 
	private static final String DATABASE_CREATE_FAV = "create table "+ DBAdapter.TABLE_NAME_FAV + " ("+DBAdapter.FAV_ROW_ID
			+ " integer primary key autoincrement, "+ DBAdapter.FAV_AUTHOR_ID +" integer not null unique);"; 

	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE_ALL);
		database.execSQL(DATABASE_CREATE_FAV);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(SqliteHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + DBAdapter.TABLE_NAME_AUTHOR);
		database.execSQL("DROP TABLE IF EXISTS " + DBAdapter.TABLE_NAME_FAV);
		// onCreate runs again on the same connection to rebuild the emptied schema.
		onCreate(database);
	}
}
