/*
 * Reads and writes the sayings table and the favorites table through one writable connection that
 * the constructor opens and closeDB closes, so every other call must come between the two.
 * FirstActivity fills the sayings inside beginTransaction and endTransaction, while readers fetch
 * a window of sayings, one saying by row id, or all favorites joined to their sayings one query at
 * a time. Where clauses are built by appending the int arguments to the column names.
 */
package com.drarelor.dailyaffirmations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class DBAdapter 
{
	/**
	 * Opened in the constructor and shared by every query and write of this instance until
	 * closeDB.
	 */
	private SQLiteDatabase database;
	private SqliteHelper dbHelper;
	
	public static final String TABLE_NAME_AUTHOR = "author365";
	public static final String AUTH_ROW_ID = "_id";
	public static final String AUTH_AUTHOR_NAME = "author_name";
	public static final String AUTH_AUTHOR_SAYINGS = "author_sayings";
	
	public static final String TABLE_NAME_FAV = "favorite";
	public static final String FAV_ROW_ID = "_id";
	public static final String FAV_AUTHOR_ID = "author_id";
		
	public DBAdapter(Context context) 
	{
		dbHelper = new SqliteHelper(context);
		database = dbHelper.getWritableDatabase(); // open database connection
	}

	public void closeDB() {
		if (database.isOpen())
			database.close(); // close database connection
	}
	
	/**
	 * Checks only that the file is present, not that its tables hold rows; FirstActivity also
	 * counts the sayings to decide whether to import.
	 */
	public static boolean doesDatabaseExist(Context context, String dbName) {
	      File dbFile = context.getDatabasePath(dbName);
	      return dbFile.exists();
	   }
	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Commits what was written since beginTransaction.
	 */
	public void endTransaction() {
		// Marking success first is what makes endTransaction commit instead of rolling back.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public long createAuthorRecords(String authorName, String authorSayings)  {
		ContentValues values = new ContentValues();
		values.put(AUTH_AUTHOR_NAME, authorName);
		values.put(AUTH_AUTHOR_SAYINGS, authorSayings);
		// Returns the new row id, or -1 if the insert fails, for example with a null name or
		// saying, since both columns are not null.
		return database.insert(TABLE_NAME_AUTHOR, null, values);
	}
	
	public long createFavRecords(int id)  {
		ContentValues values = new ContentValues();
		// author_id is unique in the favorites table, so adding a saying that is already a
		// favorite makes the insert fail and return -1.
		values.put(FAV_AUTHOR_ID, id);
		return database.insert(TABLE_NAME_FAV, null, values);
	}
	
	public long delFavRecords(int id)  {
		// Returns how many favorite rows were removed, which is 0 when the saying was not a
		// favorite.
		return database.delete(TABLE_NAME_FAV, FAV_AUTHOR_ID + " = " + id,null);
	}
	
	public int getMaxAuthorCnt() {
		// Counts rows rather than reading the highest id; FirstActivity treats 0 as an empty
		// database.
		return (int)DatabaseUtils.queryNumEntries(database, TABLE_NAME_AUTHOR);
	}
	
	public ArrayList<FirstActivity.AuthorSayings> selectAllTableRecords(int aPos)  {
		int iStartPos = 0;
		String[] cols = new String[] { AUTH_ROW_ID, AUTH_AUTHOR_NAME, AUTH_AUTHOR_SAYINGS };
		// Selects a window of at most five rows ending at aPos: aPos 12 gives ids 8 to 12, while
		// aPos 3 keeps the start at 0 and gives ids 1 to 3.
		if(aPos > 5) {
			iStartPos = aPos - 5;
		}
		String strWhere = AUTH_ROW_ID +" > "+iStartPos + " and "+AUTH_ROW_ID+" <= "+aPos;
		Cursor mCursor = database.query(true, TABLE_NAME_AUTHOR, cols, strWhere, null,
				null, null, AUTH_ROW_ID + " ASC", null);
		ArrayList<FirstActivity.AuthorSayings> aryAuthor = new ArrayList<FirstActivity.AuthorSayings>();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				FirstActivity.AuthorSayings author = new FirstActivity.AuthorSayings();
				author.id = mCursor.getInt(mCursor.getColumnIndex(AUTH_ROW_ID));
				author.authorName = mCursor.getString(mCursor.getColumnIndex(AUTH_AUTHOR_NAME));
				author.authorSayings = mCursor.getString(mCursor.getColumnIndex(AUTH_AUTHOR_SAYINGS));
				aryAuthor.add(author);
			} while (mCursor.moveToNext());
		}
		
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		return aryAuthor;
	}
	
	public FirstActivity.AuthorSayings selectAuthorSayings(int aAuthorId) {
		String[] cols = new String[] { AUTH_AUTHOR_NAME, AUTH_AUTHOR_SAYINGS };
		String strWhere = AUTH_ROW_ID + " = " + aAuthorId;
		FirstActivity.AuthorSayings author = new FirstActivity.AuthorSayings();
		Cursor mCursor = database.query(true, TABLE_NAME_AUTHOR, cols, strWhere, null, null, null, AUTH_ROW_ID + " ASC", null);
		// When no row has this id, the returned object keeps id 0 and a null name and saying;
		// ReminderService passes the day of the year here.
		if (mCursor != null && mCursor.moveToFirst()) {
			author.id = aAuthorId;
			author.authorName = mCursor.getString(mCursor.getColumnIndex(AUTH_AUTHOR_NAME));
			author.authorSayings = mCursor.getString(mCursor.getColumnIndex(AUTH_AUTHOR_SAYINGS));
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		return author;
	}
	
	public ArrayList<ReminderActivity.FavoriteSayings> selectFavTableRecords()  {
		String[] cols = new String[] { FAV_ROW_ID, FAV_AUTHOR_ID };
		Cursor mCursor = database.query(true, TABLE_NAME_FAV, cols, null, null,
				null, null, FAV_AUTHOR_ID + " ASC", null);
		ArrayList<ReminderActivity.FavoriteSayings> aryFav = new ArrayList<ReminderActivity.FavoriteSayings>();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				ReminderActivity.FavoriteSayings fav = new ReminderActivity.FavoriteSayings();
				fav.id = mCursor.getInt(mCursor.getColumnIndex(FAV_ROW_ID));
				fav.authorId = mCursor.getInt(mCursor.getColumnIndex(FAV_AUTHOR_ID));
				// Each favorite runs a separate query for its saying while this cursor stays open.
				fav.mAuthor = selectAuthorSayings(fav.authorId);
				aryFav.add(fav);
			} while (mCursor.moveToNext());
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		return aryFav;
	}
}
