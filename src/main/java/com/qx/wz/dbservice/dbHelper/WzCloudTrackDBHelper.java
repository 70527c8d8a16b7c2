/*
 * Keeps a second SQLite database, separate from WzDBHelper's, with a table of per-entity
 * collection settings and a capped store of JSON entity points. getInstance creates one shared
 * instance and opens the writable database once. Every data method is synchronized on that
 * instance, so calls from different threads run one at a time on the same connection. Points are
 * read newest first and removed by id span after use, and an insert at the cap first removes one
 * row.
 */
package com.qx.wz.dbservice.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.CloudTrackConfigDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;

import java.util.ArrayList;
import java.util.List;

public class WzCloudTrackDBHelper extends SQLiteOpenHelper {

    private static final String TAG = WzCloudTrackDBHelper.class.getSimpleName();

    private static final String DATA_COLLECTING_CONFIG_TABLE_NAME = "sdk_config";
    private static final String ENTITY_POINT_TABLE_NAME           = "entity_point";

    /**
     * Writable database opened once in getInstance and reused by all methods; it stays null until
     * that call.
     */
    private SQLiteDatabase          mDB;
    /**
     * Lazily created single instance; a Context passed on later getInstance calls is ignored.
     */
    private static WzCloudTrackDBHelper mWzCloudTrackDBHelper;
    /**
     * Row cap for the entity_point table, enforced one row at a time by insertEntityPoint.
     */
    private int dbLimit = 10000;

    private WzCloudTrackDBHelper(Context context) {
        super(context, DatabaseDefaultValue.CLOUD_TRACK_DATABASE_NAME, null, DatabaseDefaultValue.DATABASE_VERSION);
    }

    public synchronized static WzCloudTrackDBHelper getInstance(Context context) {
        if (null == mWzCloudTrackDBHelper) {
            mWzCloudTrackDBHelper = new WzCloudTrackDBHelper(context);
            mWzCloudTrackDBHelper.mDB = mWzCloudTrackDBHelper.getWritableDatabase();
        }

        return mWzCloudTrackDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DATA_COLLECTING_CONFIG_TABLE_NAME + " ( "
                + DatabaseDefaultValue.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatabaseDefaultValue.ENTITY_NAME_COLUMN_NAME + " TEXT, "
                + DatabaseDefaultValue.SAMPLING_INTERVAL_COLUMN_NAME + " INTEGER, "
                + DatabaseDefaultValue.UPLOADING_INTERVAL_COLUMN_NAME + " INTEGER" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + ENTITY_POINT_TABLE_NAME + " ( "
                + DatabaseDefaultValue.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatabaseDefaultValue.JSON_COLUMN_NAME + " TEXT" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables and recreates them empty, so stored settings and
        // points are lost.
        if (oldVersion < newVersion) {
            dropAllTables(db);
            onCreate(db);
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DATA_COLLECTING_CONFIG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ENTITY_POINT_TABLE_NAME);
    }

    /**
     * Adds a row even when the entity name is already present; returns the new row id, or -1 when
     * SQLite rejects the insert.
     */
    public synchronized long insertConfig(String entityName, int samplingInterval, int uploadingInterval) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseDefaultValue.ENTITY_NAME_COLUMN_NAME, entityName);
        contentValues.put(DatabaseDefaultValue.SAMPLING_INTERVAL_COLUMN_NAME, samplingInterval);
        contentValues.put(DatabaseDefaultValue.UPLOADING_INTERVAL_COLUMN_NAME, uploadingInterval);

        return mDB.insert(DATA_COLLECTING_CONFIG_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns the first row the query yields for the name, or null when none matches; other rows
     * with the same name are ignored.
     */
    public synchronized CloudTrackConfigDO getConfig(String entityName) {
        String sql = "SELECT * FROM " + DATA_COLLECTING_CONFIG_TABLE_NAME + " WHERE "
                + DatabaseDefaultValue.ENTITY_NAME_COLUMN_NAME + " = ?";

        CloudTrackConfigDO cloudTrackConfigDO = null;
        Cursor cursor = mDB.rawQuery(sql, new String[]{entityName});
        if (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DatabaseDefaultValue.ID_COLUMN_NAME));
            int samplingInterval = cursor.getInt(cursor.getColumnIndex(DatabaseDefaultValue.SAMPLING_INTERVAL_COLUMN_NAME));
            int uploadingInterval = cursor.getInt(cursor.getColumnIndex(DatabaseDefaultValue.UPLOADING_INTERVAL_COLUMN_NAME));

            cloudTrackConfigDO = new CloudTrackConfigDO(id, entityName, samplingInterval, uploadingInterval);
        }

        cursor.close();

        return cloudTrackConfigDO;
    }

    public synchronized void deleteConfig(String entityName) {
        mDB.delete(DATA_COLLECTING_CONFIG_TABLE_NAME, DatabaseDefaultValue.ENTITY_NAME_COLUMN_NAME + " = ?", new String[]{entityName});
    }

    /**
     * At 10000 or more stored rows, one row is removed before the insert; example: 10000 rows drop
     * to 9999 and return to 10000, while 10005 rows drop only to 10004 and return to 10005.
     */
    public synchronized long insertEntityPoint(String json) {
        int count = countEntityPoints();
        if (count > dbLimit - 1) {
            deleteFirstEntry();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseDefaultValue.JSON_COLUMN_NAME, json);

        return mDB.insert(ENTITY_POINT_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns up to limit points, highest id first, with the limit bound as a text parameter;
     * example: ids 1 to 100 with limit 60 give ids 100 down to 41.
     */
    public synchronized List<WaypointDO> queryEntityPoints(int limit) {
        List<WaypointDO> waypointDOs = new ArrayList<>();

        Cursor cursor = mDB.rawQuery("SELECT * FROM " + ENTITY_POINT_TABLE_NAME + " ORDER BY " + DatabaseDefaultValue.ID_COLUMN_NAME + " DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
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
     * Takes the list from queryEntityPoints as returned; a null or empty list deletes nothing.
     */
    public synchronized void deleteWaypoints(List<WaypointDO> waypointDOs) {
        if (null == waypointDOs || waypointDOs.isEmpty()) {
            return;
        }

        // entity points are queried in descending id order, so the last one has the smallest id
        long start = waypointDOs.get(0).getId();
        long end = waypointDOs.get(waypointDOs.size() - 1).getId();

        // Deletes the whole inclusive id span, so ids inside the span that are missing from the
        // list go too; example: a list from 100 down to 41 deletes ids 41 through 100.
        mDB.delete(ENTITY_POINT_TABLE_NAME, DatabaseDefaultValue.ID_COLUMN_NAME + " >= ? and " + DatabaseDefaultValue.ID_COLUMN_NAME + " <= ?",
                new String[]{String.valueOf(end), String.valueOf(start)});
    }

    /**
     * Counts by opening a cursor over every row of the table and reading its size.
     */
    public synchronized int countEntityPoints() {
        Cursor cursor = mDB.query(ENTITY_POINT_TABLE_NAME, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Removes the row that the unordered query returns first, matched by its id read as text; on
     * an empty table nothing is deleted.
     */
    public synchronized void deleteFirstEntry() {
        Cursor cursor = mDB.query(ENTITY_POINT_TABLE_NAME, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            String id = cursor.getString(cursor.getColumnIndex(DatabaseDefaultValue.ID_COLUMN_NAME));
            mDB.delete(ENTITY_POINT_TABLE_NAME, DatabaseDefaultValue.ID_COLUMN_NAME + " = ?", new String[]{id});
        }
        cursor.close();
    }
}
