package com.torvivex.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The client's database, forum.db. No job stores rows yet, so it creates no table.
 */
public class ForumDB extends SQLiteOpenHelper {
	public static final String DB_NAME = "forum.db";
	private static final int DB_VERSION = 1;

	public ForumDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public SQLiteDatabase openDB() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
