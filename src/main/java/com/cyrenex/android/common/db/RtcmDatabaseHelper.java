/*
 * Shared SQLite helper for rtcm.db, which holds three tables of queued JSON records and one table
 * of traffic amounts per track and type. getInstance creates the helper once and opens the single
 * writable database that every query method uses. queryRecords reads records oldest first, and
 * deleteRecords then removes them as an id range. Every data method is synchronized on the helper,
 * so calls from different threads run one at a time.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrenex.android.common.util.Ulog;

import java.util.ArrayList;
import java.util.List;

public class RtcmDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "RtcmDatabaseHelper";

	private static final String DATABASE_NAME = "rtcm.db";
	private static final int DATABASE_VERSION = 1;

	private static RtcmDatabaseHelper sHelper;
	private SQLiteDatabase mDb;

	private RtcmDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Only the application context itself is accepted, since the singleton lives as long as the
	 * process; an Activity, for example, is rejected.
	 */
	public static synchronized RtcmDatabaseHelper getInstance(Context appContext) {
		if (appContext.getApplicationContext() != appContext) {
			throw new IllegalArgumentException("Not application context");
		}
		if (sHelper == null) {
			sHelper = new RtcmDatabaseHelper(appContext);
			sHelper.mDb = sHelper.getWritableDatabase();
		}
		return sHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE way_points("
				+ "_id INTEGER PRIMARY KEY,"
				+ "jsonValue TEXT"
				+ ");");
		db.execSQL("CREATE TABLE cloud_logs("
				+ "_id INTEGER PRIMARY KEY,"
				+ "jsonValue TEXT"
				+ ");");
		db.execSQL("CREATE TABLE network_traffics("
				+ "_id INTEGER PRIMARY KEY,"
				+ "track_id INTEGER,"
				+ "type INTEGER,"
				+ "traffics INTEGER"
				+ ");");
		db.execSQL("CREATE TABLE cloud_error_logs("
				+ "_id INTEGER PRIMARY KEY,"
				+ "jsonValue TEXT"
				+ ");");
	}

	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS way_points");
		db.execSQL("DROP TABLE IF EXISTS cloud_logs");
		db.execSQL("DROP TABLE IF EXISTS network_traffics");
		db.execSQL("DROP TABLE IF EXISTS cloud_error_logs");
	}

	/**
	 * Any version change discards all stored rows: every table is dropped and then recreated
	 * empty.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Ulog.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data.");
		dropAllTables(db);
		onCreate(db);
	}

	public synchronized long insertNetworkTraffics(long trackId, int type,
			long traffics) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("track_id", trackId);
		contentValues.put("type", type);
		contentValues.put("traffics", traffics);
		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert("network_traffics", null, contentValues);
	}

	public synchronized List<Long> queryNetworkTrafficsTrackIds() {
		List<Long> trackIds = new ArrayList<Long>();
		Cursor cursor = mDb.rawQuery("SELECT DISTINCT track_id FROM network_traffics",
				new String[] {});
		while (cursor.moveToNext()) {
			long trackId = cursor.getLong(cursor
					.getColumnIndex("track_id"));
			trackIds.add(trackId);
		}
		cursor.close();
		return trackIds;
	}

	public synchronized long queryNetworkTrafficsCount() {
		// The count is aliased to _id so the column lookup below finds it; an empty table yields
		// 0.
		Cursor cursor = mDb.rawQuery("SELECT COUNT(_id) as _id FROM network_traffics",
				new String[] {});
		long count = 0;
		if(cursor.moveToNext()){
			count = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return count;
	}

	public synchronized long countNetworkTraffics(long trackId, int type) {
		// The aggregate returns one row even when no row matches the track and type.
		Cursor cursor = mDb.rawQuery("SELECT sum(traffics) as traffics"
				+ " FROM network_traffics WHERE track_id = ? and type = ?",
				new String[] { String.valueOf(trackId),
				String.valueOf(type) });
		long traffics = 0;
		if (cursor.moveToNext()) {
			traffics = cursor.getLong(cursor
					.getColumnIndex("traffics"));
		}
		cursor.close();
		return traffics;
	}

	public synchronized void deleteNetworkTraffics(long trackId) {
		Ulog.d(TAG, "Delete network traffics records by track id: " + trackId);
		mDb.delete("network_traffics",
				"track_id = ?",
				new String[] { String.valueOf(trackId) });
	}

	public synchronized long insertRecord(String tableName, String jsonValue) {
		Ulog.d(TAG, "Insert json value '" + jsonValue + "' in table " + tableName);
		ContentValues contentValues = new ContentValues();
		contentValues.put("jsonValue", jsonValue);
		return mDb.insert(tableName, null, contentValues);
	}

	public synchronized List<Record> queryRecords(String tableName, int limit) {
		List<Record> list = new ArrayList<Record>();
		Ulog.d(TAG, "Query table " + tableName + " with limit " + limit + ", ordered by _id");
		// A table name can't be bound as a parameter, so it is concatenated, and only the limit is
		// bound. Ascending _id returns the oldest rows first.
		String sql = "SELECT * FROM " + tableName + " ORDER BY _id LIMIT ?";
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(limit) });
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String jsonValue = cursor.getString(cursor
					.getColumnIndex("jsonValue"));
			list.add(new Record(id, jsonValue));
		}
		cursor.close();
		return list;
	}

	public synchronized void deleteRecords(String tableName, List<Record> records) {
		// Requires a non-empty list (otherwise get(0) throws) sorted by ascending id, as
		// queryRecords returns it. Every row between the first and last id is deleted: ids 3, 4
		// and 7 delete 3 through 7, including rows 5 and 6 if present.
		long from = records.get(0).id;
		long to = records.get(records.size() - 1).id;
		int count = mDb.delete(tableName, "_id >= ? and _id <= ?", new String[] {
				String.valueOf(from),
				String.valueOf(to)
		});
		Ulog.d(TAG, "Delete " + tableName + " records: " + count);
	}
}
