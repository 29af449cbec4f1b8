/*
 * Keeps one SQLite row per recording, keyed by its id, holding the recording's download status and
 * local file path as text.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns a LiveVod whose fields stay empty strings when no row matches, so callers never get
	 * null; columns 1 and 2 are status and localPath, in the table's order.
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().query("live_vod", null, "vodId = ?",
				new String[] { vodId }, null, null, null);
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(1);
			vod.localPath = cursor.getString(2);
		}
		cursor.close();
		return vod;
	}

	/**
	 * replace inserts or overwrites the row with the same vodId primary key, so repeated updates
	 * keep one row per id; the vodId argument, not a field of vod, is the key.
	 */
	public void updateByVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		getWritableDatabase().replace("live_vod", null, values);
	}
}
