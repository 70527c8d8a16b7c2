/*
 * Keeps the SDK's main SQLite database with three tables: waypoint and cloud log rows that each
 * hold one JSON string, and network flow rows with app key, device id, track id, category, size
 * and extra text. getInstance creates one shared instance and opens the writable database once.
 * Every data method is synchronized on it, so callers such as the flow uploader can lock the same
 * instance to make several calls act as one step. Waypoints and cloud logs are read oldest first
 * in batches and deleted by each batch's id span, while flow rows are summed per track and
 * category and deleted per track.
 */
package com.qx.wz.dbservice.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;

import java.util.ArrayList;
import java.util.List;

public class WzDBHelper extends SQLiteOpenHelper {

    private static final String TAG = WzDBHelper.class.getSimpleName();

    private static final String WAYPOINT_TABLE_NAME = "waypoint";

    private static final String CLOUD_LOG_TABLE_NAME = "cloudLog";

    private static final String NETWORK_FLOW_TABLE_NAME = "networkFlow";

    /**
     * Writable connection opened once in getInstance; all methods use it rather than reopening the
     * database.
     */
    private SQLiteDatabase mDB;

    /**
     * Single shared instance; later getInstance calls return it whatever Context they pass.
     */
    private static WzDBHelper mWzDBHelper;

    private WzDBHelper(Context context) {
        super(context, DatabaseDefaultValue.DATABASE_NAME, null, DatabaseDefaultValue.DATABASE_VERSION);
    }

    public synchronized static WzDBHelper getInstance(Context context) {
        if (null == mWzDBHelper) {
            mWzDBHelper = new WzDBHelper(context);
            mWzDBHelper.mDB = mWzDBHelper.getWritableDatabase();
        }

        return mWzDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create waypoint table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WAYPOINT_TABLE_NAME + " ( "
                + DatabaseDefaultValue.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatabaseDefaultValue.JSON_COLUMN_NAME + " TEXT" + ");");

        // create cloud log table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CLOUD_LOG_TABLE_NAME + " ( "
                + DatabaseDefaultValue.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatabaseDefaultValue.JSON_COLUMN_NAME + " TEXT" + ");");

        // create network flow table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + NETWORK_FLOW_TABLE_NAME + " ( "
                            + DatabaseDefaultValue.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + DatabaseDefaultValue.APP_KEY_COLUMN_NAME + " TEXT, "
                            + DatabaseDefaultValue.DEVICE_ID_COLUMN_NAME  + " TEXT, "
                            + DatabaseDefaultValue.NTRIP_USER_ID_COLUMN_NAME + " INTEGER, "
                            + DatabaseDefaultValue.TRACK_COLUMN_NAME + " INTEGER, "
                            + DatabaseDefaultValue.CATEGORY_COLUMN_NAME  + " TEXT, "
                            + DatabaseDefaultValue.FLOWSIZE_COLUMN_NAME + " INTEGER, "
                            + DatabaseDefaultValue.EXTRA_COLUMN_NAME + " TEXT"
                            + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version increase discards all three tables and their rows before recreating the
        // schema.
        if (oldVersion < newVersion) {
            dropAllTables(db);
            onCreate(db);
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + WAYPOINT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CLOUD_LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NETWORK_FLOW_TABLE_NAME);
    }

    /**
     * No row cap applies here, unlike the entity points of the cloud track helper; returns the new
     * row id, or -1 on failure.
     */
    public synchronized long insertWaypoint(String json) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseDefaultValue.JSON_COLUMN_NAME, json);

        return mDB.insert(WAYPOINT_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns up to limit waypoints in ascending id order, so the oldest stored come first.
     */
    public synchronized List<WaypointDO> selectWaypoints(int limit) {
        List<WaypointDO> waypointDOs = new ArrayList<>();

        Cursor cursor = mDB.rawQuery("SELECT * FROM " + WAYPOINT_TABLE_NAME + " ORDER BY " + DatabaseDefaultValue.ID_COLUMN_NAME + " LIMIT ?",
                new String[] {String.valueOf(limit)});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DatabaseDefaultValue.ID_COLUMN_NAME));
            String jsonValue = cursor.getString(cursor.getColumnIndex(DatabaseDefaultValue.JSON_COLUMN_NAME));

            WaypointDO waypoint = new WaypointDO(id, jsonValue);

            waypointDOs.add(waypoint);
        }
        cursor.close();

        return waypointDOs;
    }

    /**
     * Relies on the ascending order from selectWaypoints, where the first id is the lowest and the
     * last the highest, and deletes the inclusive span between them; example: a batch with ids 5
     * to 64 deletes ids 5 through 64.
     */
    public synchronized void deleteWaypoints(List<WaypointDO> waypointDOs) {
        if (null == waypointDOs || waypointDOs.isEmpty()) {
            return;
        }

        long start = waypointDOs.get(0).getId();
        long end = waypointDOs.get(waypointDOs.size() - 1).getId();

        mDB.delete(WAYPOINT_TABLE_NAME, DatabaseDefaultValue.ID_COLUMN_NAME + " >= ? and " + DatabaseDefaultValue.ID_COLUMN_NAME + " <= ?",
                new String[] { String.valueOf(start), String.valueOf(end) });
    }

    public synchronized long insertCloudLog(String json) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseDefaultValue.JSON_COLUMN_NAME, json);

        return mDB.insert(CLOUD_LOG_TABLE_NAME, null, contentValues);
    }

    /**
     * Same oldest-first batch read as selectWaypoints, applied to cloud logs.
     */
    public synchronized List<CloudLogDO> selectCloudLogs(int limit) {
        List<CloudLogDO> cloudLogDOs = new ArrayList<>();

        Cursor cursor = mDB.rawQuery("SELECT * FROM " + CLOUD_LOG_TABLE_NAME + " ORDER BY " + DatabaseDefaultValue.ID_COLUMN_NAME + " LIMIT ?",
                new String[]{String.valueOf(limit)});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DatabaseDefaultValue.ID_COLUMN_NAME));
            String jsonValue = cursor.getString(cursor.getColumnIndex(DatabaseDefaultValue.JSON_COLUMN_NAME));

            CloudLogDO cloudLogDO = new CloudLogDO(id, jsonValue);

            cloudLogDOs.add(cloudLogDO);
        }
        cursor.close();

        return cloudLogDOs;
    }

    /**
     * Bounds come from the first and last ids of a selectCloudLogs batch; if the list were
     * reversed, start would exceed end and the delete would match no rows.
     */
    public synchronized void deleteCloudLogs(List<CloudLogDO> cloudLogDOs) {
        if (null == cloudLogDOs || cloudLogDOs.isEmpty()) {
            return;
        }

        long start = cloudLogDOs.get(0).getId();
        long end = cloudLogDOs.get(cloudLogDOs.size() - 1).getId();

        mDB.delete(CLOUD_LOG_TABLE_NAME, DatabaseDefaultValue.ID_COLUMN_NAME + " >= ? and " + DatabaseDefaultValue.ID_COLUMN_NAME + " <= ?",
                new String[] { String.valueOf(start), String.valueOf(end) });
    }

    /**
     * Stores one flow record; remoteTrackId goes into the track_id column that the sum and delete
     * queries filter on, and ntrip_user_id is always written as 0.
     */
    public synchronized long insertNetworkFlow(String appKey, String deviceId, long remoteTrackId, String category, long flowSize, String extra) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseDefaultValue.NTRIP_USER_ID_COLUMN_NAME, 0);
        contentValues.put(DatabaseDefaultValue.APP_KEY_COLUMN_NAME, appKey);
        contentValues.put(DatabaseDefaultValue.DEVICE_ID_COLUMN_NAME, deviceId);
        contentValues.put(DatabaseDefaultValue.TRACK_COLUMN_NAME, remoteTrackId);
        contentValues.put(DatabaseDefaultValue.CATEGORY_COLUMN_NAME, category);
        contentValues.put(DatabaseDefaultValue.FLOWSIZE_COLUMN_NAME, flowSize);
        contentValues.put(DatabaseDefaultValue.EXTRA_COLUMN_NAME, extra);

        return mDB.insert(NETWORK_FLOW_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns each stored track id once, in the order SQLite yields them; an empty table gives an
     * empty list.
     */
    public synchronized List<Long> getDistinctTracksForNetworkFlow() {
        List<Long> trackIds = new ArrayList<>();

        Cursor cursor = mDB.rawQuery("SELECT DISTINCT " + DatabaseDefaultValue.TRACK_COLUMN_NAME + " FROM " + NETWORK_FLOW_TABLE_NAME, new String[]{});
        while (cursor.moveToNext()) {
            long trackId = cursor.getLong(cursor.getColumnIndex(DatabaseDefaultValue.TRACK_COLUMN_NAME));
            trackIds.add(trackId);
        }
        cursor.close();

        return trackIds;
    }

    /**
     * Sums flow_size over the rows that match both track and category and reads the total through
     * the flow_sizes alias; example: rows of 100 and 250 for track 7 and category IN give 350.
     */
    public synchronized long countFlowSize(long remoteTrackId, String category) {
        long flowSize = 0;
        Cursor cursor = mDB.rawQuery("SELECT sum(" + DatabaseDefaultValue.FLOWSIZE_COLUMN_NAME + ") as flow_sizes FROM " + NETWORK_FLOW_TABLE_NAME
                + " WHERE " + DatabaseDefaultValue.TRACK_COLUMN_NAME + " = ? and " + DatabaseDefaultValue.CATEGORY_COLUMN_NAME + " = ?",
                new String[] {String.valueOf(remoteTrackId), category});
        if (cursor.moveToNext()) {
            flowSize = cursor.getLong(cursor.getColumnIndex("flow_sizes"));
        }
        cursor.close();

        return flowSize;
    }

    /**
     * Removes every row of the track regardless of id, including rows stored after an earlier sum.
     */
    public synchronized void deleteFlowsByTrackId(long trackId) {
        mDB.delete(NETWORK_FLOW_TABLE_NAME, DatabaseDefaultValue.TRACK_COLUMN_NAME + " = ?",
                new String [] {String.valueOf(trackId)});
    }

    /**
     * Highest network flow row id, 0 when the table is empty.
     */
    public synchronized long getMaxFlowId() {
        // The max() column has no alias, so it is read by index 0.
        Cursor cursor = mDB.rawQuery("SELECT max(" + DatabaseDefaultValue.ID_COLUMN_NAME + ") FROM " + NETWORK_FLOW_TABLE_NAME, new String[]{});
        long maxId = cursor.moveToNext() ? cursor.getLong(0) : 0;
        cursor.close();
        return maxId;
    }

    /**
     * Removes the track's rows of every category up to maxId; rows stored later stay.
     */
    public synchronized void deleteFlowsByTrackId(long trackId, long maxId) {
        // Example: with maxId 120, the track's rows with ids 118 and 121 lose 118 and keep 121.
        mDB.delete(NETWORK_FLOW_TABLE_NAME, DatabaseDefaultValue.TRACK_COLUMN_NAME + " = ? and " + DatabaseDefaultValue.ID_COLUMN_NAME + " <= ?",
                new String [] {String.valueOf(trackId), String.valueOf(maxId)});
    }
}
