package com.at;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The offline store: one row a hit, with its url and the time (ms) it was stored. Oldest first
 * is the order of the row ids. ATTag closes it after every operation; the next call opens it
 * again.
 */
public class ATDbHelper extends SQLiteOpenHelper {

	private final static String TABLE = "hits";
	private SQLiteDatabase database;

	public ATDbHelper(Context context) {
		super(context, "attag.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private SQLiteDatabase open() {
		database = getWritableDatabase();
		return database;
	}

	public synchronized void insertUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("time", System.currentTimeMillis());
		open().insert(TABLE, null, values);
	}

	public void insertUrl(ATTagOperation atoObj) {
		insertUrl(atoObj.getUrl());
	}

	public synchronized ArrayList<ATTagOperation> getWaitTask() {
		ArrayList<ATTagOperation> tasks = new ArrayList<ATTagOperation>();
		Cursor cursor = open().query(TABLE, new String[] { "id", "url" }, null, null, null, null, "id");
		try {
			while (cursor.moveToNext())
				tasks.add(new ATTagOperation(cursor.getString(1), false, cursor.getInt(0)));
		} finally {
			cursor.close();
		}
		return tasks;
	}

	public synchronized void deleteUrl(int id) {
		open().delete(TABLE, "id = ?", new String[] { Integer.toString(id) });
	}

	public synchronized int getCount() {
		return (int) DatabaseUtils.queryNumEntries(open(), TABLE);
	}

	/**
	 * Deletes the n oldest hits.
	 */
	public synchronized void deleteUrls(int n) {
		open().delete(TABLE, "id IN (SELECT id FROM " + TABLE + " ORDER BY id LIMIT ?)",
				new String[] { Integer.toString(n) });
	}

	/**
	 * The stored time of the hit at that place, oldest first, or null.
	 */
	public synchronized String getHitTimestamp(int offset) {
		Cursor cursor = open().rawQuery("SELECT time FROM " + TABLE + " ORDER BY id LIMIT 1 OFFSET ?",
				new String[] { Integer.toString(offset) });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public synchronized boolean isOpen() {
		return database != null && database.isOpen();
	}
}
