/*
 * Opens favorite.db, schema version 1, through one shared SQLiteOpenHelper and answers whether a
 * channel key is marked favourite. The table's only column is the key, which is also its primary
 * key, so each key is stored at most once. Rows are written through getWritableDatabase, as the
 * adapter test does.
 */
package com.soldalio.dtv.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The favourite channels, one row per channel key (ChannelInfo.chLstConstInfo). */
public class FavoriteDatabase extends SQLiteOpenHelper {
	public static final String DB_NAME = "favorite.db";
	public static final String TABLE_FAVORITE = "favorite";
	public static final String COLUMN_KEY = "ch_key";

	private static FavoriteDatabase mInstance = null;

	public static synchronized FavoriteDatabase getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FavoriteDatabase(context.getApplicationContext());
		}
		return mInstance;
	}

	private FavoriteDatabase(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, not on every open.
		db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isFavorite(String key) {
		// The key is bound as a selection argument, not pasted into the SQL.
		Cursor cursor = getReadableDatabase().query(TABLE_FAVORITE, new String[] { COLUMN_KEY },
				COLUMN_KEY + " = ?", new String[] { key }, null, null, null);
		try {
			// True when at least one row matches; the cursor is closed on every path, including a
			// throw.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
