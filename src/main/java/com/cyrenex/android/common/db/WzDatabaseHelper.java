/*
 * Wraps one SQLite database behind a process-wide singleton and exposes insert, query and delete
 * helpers, so callers never build SQL. getInstance opens the writable database, which runs
 * onCreate or onUpgrade first, and then loads the ID sequence from the config table. JSON record
 * tables take their IDs from a block-allocated counter kept in memory and in T_CONFIG.
 * Network-flow rows are grouped by track ID. User and SDK info rows are looked up by app ID and
 * device ID, or by SDK name.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.common.vo.SdkInfo;
import com.cyrenex.android.common.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责WZ的表创建和版本升级处理, 封装对数据库的写入操作，使调用者免于组装SQL的工作
 */
public class WzDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "WzDatabaseHelper";

	private static final String DATABASE_NAME = "wz_common.db";

	private static final int DATABASE_VERSION = 2;
	/**
	 * Key/value table; the only row written here is the NEXT_SEQ counter.
	 */
	private static final String T_CONFIG = "T_CONFIG";
	/** 用于自增序列的配置名称 */
	private static final String T_CONFIG_NEXT_SEQ = "NEXT_SEQ";

	public static final String T_WAY_POINT = "T_WAY_POINT";
	public static final String T_CLOUD_LOG = "T_CLOUD_LOG";

	public static final String T_NETWORK_FLOW = "T_NETWORK_FLOW";
	public static final String T_USER_INFO = "T_USER_INFO";
	public static final String T_SDK_INFO = "T_SDK_INFO";

	
	public static final String  LOCATION_SDK= "location_sdk";
	public static final String  NTRIPACCOUNT_SDK= "ntripaccount_sdk";
	
	/**
	 * Created by the first getInstance call, so only that call's Context is used.
	 */
	private static WzDatabaseHelper mHelper = null;

	private SQLiteDatabase mDB;

	/** 每次预分配的序列块大小 */
	private static final long SEQUENCE_BLOCK_SIZE = 1000;

	/** 下一个序列值 */
	private long mNextSequence;

	/** 当前已分配序列的上限 */
	private long mEndSequence;

	/**
	 * Private so that every caller shares the single instance from getInstance.
	 */
	private WzDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 使用单例模式，防止多个Helper并发执行DB写操作时出现异常。
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static WzDatabaseHelper getInstance(Context context) {
		if (mHelper == null) {
			mHelper = new WzDatabaseHelper(context);
			// Opening the writable database runs onCreate or onUpgrade before initSequence reads
			// T_CONFIG, so a new or rebuilt database already holds NEXT_SEQ.
			mHelper.mDB = mHelper.getWritableDatabase();
			mHelper.initSequence();
		}
		return mHelper;
	}

	/**
	 * Loads the persisted next ID into both mNextSequence and mEndSequence. Because they start
	 * equal, the first getSequence call always reserves a fresh block before handing out any ID.
	 */
	private void initSequence() {
		String sqlQuery = "SELECT " + "CFG_VALUE FROM " + T_CONFIG
				+ " WHERE CFG_NAME = ?";

		Cursor newCursor = mDB.rawQuery(sqlQuery,
				new String[] { T_CONFIG_NEXT_SEQ });

		// If the NEXT_SEQ row is missing, both fields stay 0 and the failure is only reported
		// through the event bus.
		if (newCursor.moveToNext()) {
			mNextSequence = Long.valueOf(newCursor.getString(newCursor
					.getColumnIndex("CFG_VALUE")));
			mEndSequence = mNextSequence;
		} else {
			PopEventBus.debug("initSequence failed: " + sqlQuery);
		}
		newCursor.close();
	}

	/*
	 * 获取一个自增序列值， 由于数据库的主键采用自增序列，所以可能出现连续调用生成的序列不是连续分配的，这个特性本身
	 * 不需要特别保证
	 */
	private synchronized long getSequence() {
		// Worked example with NEXT_SEQ stored as 1: next=1 and end=1, so the first call stores
		// 1001, sets end=1001 and returns 1. The next 999 calls return 2..1000 without writing. At
		// next=1001 it stores 2001. After a restart, counting resumes from the stored end, so IDs
		// are never reused; the unused rest of a block is skipped.
		if (mNextSequence >= mEndSequence) {
			ContentValues values = new ContentValues();
			values.put("CFG_VALUE", String.valueOf(mEndSequence
					+ SEQUENCE_BLOCK_SIZE));
			// 更新下一个序列值配置
			mDB.update(T_CONFIG, values, "CFG_NAME = ?",
					new String[] { T_CONFIG_NEXT_SEQ });
			// The stored value is written before the in-memory bound moves, so the database always
			// holds at least mEndSequence.
			mEndSequence += SEQUENCE_BLOCK_SIZE;
		}
		return mNextSequence++;
	}

	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 数据库配置表
		String sqlCfg = "CREATE TABLE " + T_CONFIG
				+ "(CFG_NAME TEXT, CFG_VALUE TEXT);";
		Ulog.d(TAG, sqlCfg);
		db.execSQL(sqlCfg);
		// 表数据
		String sqlCfgInit = "INSERT INTO " + T_CONFIG
				+ "(CFG_NAME, CFG_VALUE) values('" + T_CONFIG_NEXT_SEQ
				+ "','1');";
		Ulog.d(TAG, sqlCfgInit);
		db.execSQL(sqlCfgInit);

		// 轨迹数据表
		String sqlWP = "CREATE TABLE " + T_WAY_POINT
				+ "(ID INTEGER, JSON_VALUE TEXT);";
		Ulog.d(TAG, sqlWP);
		db.execSQL(sqlWP);
		// 日志数据表
		String sqlLog = "CREATE TABLE " + T_CLOUD_LOG
				+ "(ID INTEGER, JSON_VALUE TEXT);";
		Ulog.d(TAG, sqlLog);
		db.execSQL(sqlLog);
		
		// 流量统计表
		String sqlNetFlow = "CREATE TABLE " + T_NETWORK_FLOW + "(ID INTEGER, TRACK_ID INTEGER, CATEGORY TEXT, FLOW_SIZE INTEGER);";
		Ulog.d(TAG, sqlNetFlow);
		db.execSQL(sqlNetFlow);
		
    String userInforSql = "CREATE TABLE " + T_USER_INFO
        + "(ID INTEGER, DEVICEID TEXT, APPID TEXT,USERNAME TEXT, PASSWORD TEXT, NTRIPUSERID TEXT,POPUSERID TEXT,NTRIPUSERTYPE INTEGER);";
    Ulog.d(TAG, userInforSql);
    db.execSQL(userInforSql);
		
    String sdkInforSql = "CREATE TABLE " + T_SDK_INFO
        + "(ID INTEGER, SDK_NAME TEXT, SDK_STATUS TEXT);";
    Ulog.d(TAG, sdkInforSql);
    db.execSQL(sdkInforSql);
	}

	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + T_CONFIG);
		db.execSQL("DROP TABLE IF EXISTS " + T_WAY_POINT);
		db.execSQL("DROP TABLE IF EXISTS " + T_CLOUD_LOG);
		db.execSQL("DROP TABLE IF EXISTS " + T_NETWORK_FLOW);
		db.execSQL("DROP TABLE IF EXISTS " + T_USER_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + T_SDK_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade drops all data and recreates the schema, which also resets NEXT_SEQ to 1.
		Ulog.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data.");
		// Null upgrade: simply drop all tables and create again.
		dropAllTables(db);
		onCreate(db);
	}

	/*
	 * = = = = = = = = = = = = = = = = = = = = = = = = = = 以下方法为封装SQL语句的持久化方法
	 * = = = = = = = = = = = = = = = = = = = = = = = = = = =
	 */
	/**
	 * 插入流量统计数据 # ID # TRACK_ID # CATEGORY # FLOW_SIZE #
	 * 
	 * @param userid
	 * @param trackId
	 * @param category
	 *            通过 ServiceCategory常量值指定
	 * @param flow_size
	 */
	public synchronized void insertNetworkFlow(long userid, long trackId, String category,
			long flow_size) {
		// ID is the caller's user ID; several rows may share a track and a category.
		ContentValues values = new ContentValues();
		values.put("ID", userid);
		values.put("TRACK_ID", trackId);
		values.put("CATEGORY", category);
		values.put("FLOW_SIZE", flow_size);

		mDB.insert(T_NETWORK_FLOW, null, values);

	}
	
	public synchronized List<Long> selectNetworkFlowTracks() {
		List<Long> trackIdList = new ArrayList<Long>();
		// 去重
		String sql = "SELECT DISTINCT track_id FROM " + T_NETWORK_FLOW;
		Cursor c = mDB.rawQuery(sql, new String[] {});
		while (c.moveToNext()) {
			trackIdList.add(c.getLong(c.getColumnIndex("TRACK_ID")));
		}
		c.close();
		return trackIdList;
	}
	
	/**
	 * 获取总流量
	 * @param trackId
	 * @param category
	 * @return 总流量
	 */
	public synchronized long countNetworkFlow(long trackId, String category) {
		long flow_size = 0;
		// SUM with no GROUP BY always yields exactly one row. flow_size starts at 0 as the
		// fallback value.
		String sql = "SELECT sum(flow_size) as flow_sizes FROM " + T_NETWORK_FLOW + " WHERE track_id = ? and category = ?";
		Cursor c = mDB.rawQuery(sql, new String[] {String.valueOf(trackId), category});
		if (c.moveToNext()) {
			flow_size = c.getLong(c.getColumnIndex("flow_sizes"));
		}
		c.close();
		return flow_size;
	}
	
	public synchronized long getUserIdFromNetworkFlow(long trackId, String category){
		
		// Returns the ID column, which holds the user ID, of any one matching row, or 0 if no row
		// matches.
		String sql = "SELECT * FROM " + T_NETWORK_FLOW + " WHERE track_id = ? and category = ? limit 1";
		Cursor c = mDB.rawQuery(sql, new String[] {String.valueOf(trackId), category});
		long userId =0 ;
		if(c.moveToNext()){
			
			userId = c.getLong(c.getColumnIndex("ID"));
			
		}
		c.close();
		return userId;
	}
	
	
	/**
	 * The parameter is matched against track_id, so this removes every flow row of that track.
	 */
	public synchronized void deleteNetworkFlow(long id) {
		int count = mDB.delete(T_NETWORK_FLOW, "track_id = ?",
				new String[] { String.valueOf(id) });
		Ulog.d(TAG, "deleted " + T_NETWORK_FLOW + " records: " + count);
	}

	/**
	 * 插入一条记录
	 * 
	 * @param table
	 * @param json
	 */
	public synchronized void insertRecord(String table, String json) {
		ContentValues values = new ContentValues();
		// The ID comes from the block sequence, so IDs rise in insert order but may have gaps.
		values.put("ID", getSequence());
		values.put("JSON_VALUE", json);

		mDB.insert(table, null, values);
	}

	/**
	 * 读取一组记录， 按 id 升序排列
	 * 
	 * @param table
	 * @param maxCount
	 */
	public synchronized List<Record> selectRecords(String table, int maxCount) {
		List<Record> results = new ArrayList<Record>();
		// Ascending ID order returns the oldest records first; maxCount caps the batch size.
		String sql = "SELECT * FROM " + table + " ORDER BY ID LIMIT ?";
		Cursor c = mDB.rawQuery(sql, new String[] { String.valueOf(maxCount) });
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("ID"));
			String json = c.getString(c.getColumnIndex("JSON_VALUE"));
			results.add(new Record(id, json));
		}
		c.close();
		return results;
	}

	/**
	 * 批量删除记录
	 * 
	 * @param table
	 * @param records
	 */
	public synchronized void deleteRecords(String table, List<Record> records) {
		// Assumes the list is sorted by ascending ID, as selectRecords returns it. Every row in
		// the ID range is deleted, including rows between the ends that are not in the list. An
		// empty list throws on get(0).
		long startId = records.get(0).id;
		long endId = records.get(records.size() - 1).id;
		int count = mDB.delete(table, "id >= ? and id <= ?", new String[] {
				String.valueOf(startId), String.valueOf(endId) });
		Ulog.d(TAG, "deleted " + table + " records: " + count);
	}
	
	/**
	 * 根据轨迹ID,批量删除记录
	 * 
	 * @param table
	 * @param trackId
	 */
	public synchronized void deleteRecords(String table, long trackId) {
		// Only tables with a track_id column fit here; among the tables onCreate builds, that is
		// only T_NETWORK_FLOW.
		int count = mDB.delete(table, "track_id = ?", new String[] {
				String.valueOf(trackId)});
		Ulog.d(TAG, "deleted " + table + " records: " + count);
		
	}


	
	/**
	 * The table is chosen by the caller. No ID column is set, and both user IDs are stored as
	 * decimal text.
	 */
	public synchronized void insertUserInfo(String table, String deviceid, String appid, String username, String password,
	                                        long ntripuserid, long popuserid, int ntripusertype) {
		ContentValues values = new ContentValues();
		values.put("DEVICEID", deviceid);
		values.put("APPID", appid);
		values.put("USERNAME", username);
		values.put("PASSWORD",password);
		values.put("NTRIPUSERID", String.valueOf(ntripuserid));
		values.put("POPUSERID", String.valueOf(popuserid));
		values.put("NTRIPUSERTYPE", ntripusertype);
		PopEventBus.debug("##   inser tntripUserId  " + ntripuserid+"   appid "+ appid + "  ");
		mDB.insert(table, null, values);
	}
	
	/**
	 * Reads the same table and filter as getUserInfo, but without trimming appId. If several rows
	 * match, the last row read wins; null means no match.
	 */
	public String getNtripUserid(String appId,String macAdress) {

		String ntripuserid = null;
			String sql = "SELECT * FROM " + T_USER_INFO + " WHERE APPID = ? and DEVICEID = ? ";
			Cursor c = mDB.rawQuery(sql, new String[] {appId,macAdress});
			while (c.moveToNext()) {
				ntripuserid = c.getString(c.getColumnIndex("NTRIPUSERID"));

				PopEventBus.debug("db  query  ntripuserid  " + ntripuserid);
			}
			c.close();
			return ntripuserid;
	}
	
	/**
	 * appid is trimmed before matching, so a null appid throws. The last matching row wins, and
	 * null means no row matched.
	 */
	public UserInfo getUserInfo(String appid,String macAdress) {
		UserInfo info = null;

		String sql = "SELECT * FROM " + T_USER_INFO + " WHERE APPID = ? and DEVICEID = ? ";
		Cursor c = mDB.rawQuery(sql, new String[] {appid.trim(),macAdress});
		while (c.moveToNext()) {
				info = new UserInfo();
				info.setUserName(c.getString(c.getColumnIndex("USERNAME")));
				info.setPassword(c.getString(c.getColumnIndex("PASSWORD")));
				// An empty or null NTRIPUSERID becomes -1; otherwise the stored decimal text is
				// parsed back to a long.
				info.setId(TextUtils.isEmpty(c.getString(c.getColumnIndex("NTRIPUSERID")))?-1:Long.parseLong(c.getString(c.getColumnIndex("NTRIPUSERID"))));
				info.setMacAddress(c.getString(c.getColumnIndex("DEVICEID")));
				PopEventBus.debug("db query getUserInfo   name  = " + info.getUserName()+" ntripUserID : " + info.getId());
		}
		c.close();
		return info;
	} 
	
	/**
	 * Each call adds a new row and never updates an existing one, so one SDK name can have several
	 * rows.
	 */
	public synchronized void insertSDKInfo(String sdkName, String sdkStatus) {
		ContentValues values = new ContentValues();
		values.put("SDK_NAME", sdkName);
		values.put("SDK_STATUS", sdkStatus);
		PopEventBus.debug("##   inser sdkName  " + sdkName+"   sdkStatus "+ sdkStatus + "  ");
		mDB.insert(T_SDK_INFO, null, values);
	}
	
	/**
	 * When an SDK name has several rows, the loop keeps the last one read; null means the name was
	 * never inserted.
	 */
	public SdkInfo getSdkInfo(String sdkName) {
		SdkInfo info = null;
			String sql = "SELECT * FROM " + T_SDK_INFO + " WHERE SDK_NAME = ? ";
			Cursor c = mDB.rawQuery(sql, new String[] {sdkName});
			while (c.moveToNext()) {
					info = new SdkInfo();
					info.setSdkName(c.getString(c.getColumnIndex("SDK_NAME")));
					info.setSdkStatus(c.getString(c.getColumnIndex("SDK_STATUS")));
					PopEventBus.debug("db query getSdkInfo   name  = " + info.getSdkName()+"  status  = "+info.getSdkStatus());
			}
			c.close();
			return info;
	} 
}
