/*
 * Keeps a process-wide SQLite helper with two tables: gpall holds log lines in insert order and
 * config holds named string settings. getInstance opens the writable database once, and every
 * query method uses that handle. All public methods are synchronized on the single instance, so
 * callers on different threads take turns. Logs are read oldest first by id and removed by id
 * range, and saveConfig replaces a setting by deleting every row with the name before inserting
 * one.
 */
package com.qx.wz.log.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.qx.wz.log.entry.ConfigEntry;
import com.qx.wz.log.entry.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志缓存数据库
 */
public final class LogDatabase extends SQLiteOpenHelper {

    /**
     * 数据库版本号
     */
    private static final int DB_VERSION = 2;
    /**
     * 数据库名称
     */
    private static final String DB_NAME = "wz.db1";
    /**
     * Created once by getInstance; later calls return it whatever context they pass.
     */
    private static LogDatabase instance;
    private SQLiteDatabase database;

    /**
     * 私有化默认构造方法，防止非法实例化。
     *
     * @param context
     *         应用上下文
     */
    private LogDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 获取日志数据库实例
     *
     * @param context
     *         应用上下文
     *
     * @return 日志数据库实例
     */
    public static synchronized LogDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabase(context);
            // The writable handle is opened here, and the private constructor means every instance
            // comes through this path before any query runs.
            instance.database = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // 创建数据表
        String sql = "CREATE TABLE IF NOT EXISTS gpall ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " json_value TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS config ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "config_name TEXT, config_value TEXT);";
        db.execSQL(sql);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables and recreates them, losing stored logs and
        // config, including the max_log_time budget.
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS gpall");
            db.execSQL("DROP TABLE IF EXISTS config");
            onCreate(db);
        }
    }

    /**
     * 查询对应key的value的值
     *
     * @param tag
     *         配置名称
     */
    public final synchronized ConfigEntry queryConfig(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        ConfigEntry entry = null;
        Cursor cursor;
        String querySql = "SELECT * FROM config WHERE config_name = ?";
        // Returns the first row with the name, or null when none exists or the tag is empty;
        // duplicate rows left by insertConfig are not merged.
        cursor = database.rawQuery(querySql, new String[]{tag});
        // 获取配置记录
        if (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String value = cursor.getString(cursor.getColumnIndex("config_value"));
            entry = new ConfigEntry(id, value);
        }
        cursor.close();

        return entry;
    }

    /**
     * 新增config数据
     *
     * @param tag
     *         配置名称
     * @param value
     *         配置值
     */
    public final synchronized long insertConfig(String tag, String value) {
        ContentValues values = new ContentValues();
        values.put("config_name", tag);
        values.put("config_value", value);
        // Adds a row without checking for an existing one, so two calls for a name leave two rows;
        // returns the new row id, or -1 on failure as SQLiteDatabase.insert does.
        return database.insert("config", null, values);
    }

    /**
     * 新增或者更新config数据
     *
     * @param tag
     *         配置名称
     * @param value
     *         配置值
     */
    public final synchronized void saveConfig(String tag, String value) {
        // 先删除所有相同的数据，再更新
        deleteConfig(tag);
        // Once both steps succeed, exactly one row holds the name.
        insertConfig(tag, value);
    }

    /**
     * 删除对应数据
     *
     * @param tag
     *         配置名称
     */
    private synchronized void deleteConfig(String tag) {
        String deleteSql = "config_name = ? ";
        String[] deleteArgs = new String[]{tag};
        database.delete("config", deleteSql, deleteArgs);
    }

    /**
     * 新增日志数据
     *
     * @param value
     *         log内容
     *
     * @return long 记录的id
     */
    public final synchronized long insertLog(String value) {
        ContentValues values = new ContentValues();
        values.put("json_value", value);
        // AUTOINCREMENT gives each later insert a larger id, so queryLogs sees rows in arrival
        // order.
        return database.insert("gpall", null, values);
    }

    /**
     * 查询日志数据
     *
     * @return List<LogEntry>
     */
    public final synchronized List<LogEntry> queryLogs() {
        Cursor cursor;
        List<LogEntry> entries = new ArrayList<>();
        // Reads at most the 20 oldest rows, with the limit passed as a bound argument string.
        String querySql = "SELECT * FROM gpall ORDER BY ID LIMIT ?";
        String queryArgs = "20";
        cursor = database.rawQuery(querySql, new String[]{queryArgs});
        // 获取日志记录列表
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String json = cursor.getString(cursor.getColumnIndex("json_value"));
            LogEntry entry = new LogEntry(id, json);
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    /**
     * 删除日志数据
     *
     * @param deletes
     *         需要删除的数据列表
     */
    public final synchronized void deleteLogs(List<LogEntry> deletes) {
        // 根据查询到的id进行批量删除
        if (deletes != null && !deletes.isEmpty()) {
            // Deletes every row whose id lies between the first and last entries inclusive, so the
            // list must be in ascending id order as queryLogs and clearLogs return it; a batch
            // with ids 41 to 60 becomes id >= 41 and id <= 60.
            long firstId = deletes.get(0).getId();
            long lastId = deletes.get(deletes.size() - 1).getId();
            String deleteSql = "id >= ? and id <= ?";
            String[] deleteArgs = new String[]{String.valueOf(firstId), String.valueOf(lastId)};
            database.delete("gpall", deleteSql, deleteArgs);
        }
    }

    /**
     * 删除最早的至多1000条日志数据
     */
    public final synchronized void clearLogs() {
        Cursor cursor;
        List<LogEntry> deletes = new ArrayList<>();
        // Trims at most the 1000 oldest rows per call; newer rows stay.
        String querySql = "SELECT * FROM gpall ORDER BY ID LIMIT ?";
        String queryArgs = "1000";
        cursor = database.rawQuery(querySql, new String[]{queryArgs});
        // 获取日志记录列表
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String json = cursor.getString(cursor.getColumnIndex("json_value"));
            LogEntry entry = new LogEntry(id, json);
            deletes.add(entry);
        }
        cursor.close();
        deleteLogs(deletes);
    }
}
