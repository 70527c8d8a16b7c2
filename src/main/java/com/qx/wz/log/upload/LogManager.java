/*
 * Routes log lines either straight into the SQLite log table or into a bounded in-memory queue,
 * and drains the table to the remote reporter in batches. addLog decides the route;
 * DataTransferTask, run after a delay, moves queued lines into the table; UploadTask repeats every
 * uploadInterval seconds, sending and deleting the oldest rows; TimeCheckTask counts down the
 * stored max_log_time budget every ten seconds and turns queue mode on once it is spent. The three
 * tasks run on one background HandlerThread while addLog runs on the caller's thread, so the queue
 * is locked where both touch it.
 */
package com.qx.wz.log.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.stat.ServerReporter;
import com.qx.wz.log.config.UploadConfig;
import com.qx.wz.log.entry.ConfigEntry;
import com.qx.wz.log.entry.LogEntry;
import com.qx.wz.log.storage.LogDatabase;
import com.qx.wz.utils.log.WZULog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 日志信息管理器
 */
public final class LogManager {

    private static LogManager instance;
    // 上传配置参数
    private static UploadConfig config;

    /**
     * 日志内存缓存队列
     */
    private LinkedList<String> cache;
    /**
     * 缓存标示，true缓存到内存，false写入数据库，默认写入数据库
     */
    private static boolean useCache = false;
    /**
     * 内存到数据库迁移次数统计
     */
    private int transferCount = 0;
    /**
     * 上一次迁移时间
     */
    private static long lastTransferTime = 0;
    /**
     * 是否写入数据库标志位，通过{@link #setFence(int)}设置，1，写入数据库
     */
    private int fence = 0;
    private static String preTag = ""; // 调试日志头
    private int tagFlag = 0; // 为1时上传数据前添加 Tag
    private LogDatabase database;
    private HandlerThread handlerThread;
    private Handler handler;
    private UploadTask uploadTask;
    private TimeCheckTask clearTask;
    private DataTransferTask transferTask;
    private ServerReporter remoteUploader; // 上传操作类

    /**
     * 私有化默认构造方法，防止非法实例化。
     *
     * @param context
     *         应用上下文
     * @param config
     *         日志上传参数配置
     */
    private LogManager(Context context, UploadConfig config) {
        this.config = config;
        cache = new LinkedList<>();
        handlerThread = new HandlerThread("$SERVERTEST");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        database = LogDatabase.getInstance(context.getApplicationContext());
        // 清理数据库
        database.clearLogs();
        lastTransferTime = new Date().getTime();
        // 实例化上传器
        remoteUploader = ServerReporter.getInstance();
        remoteUploader.init(context);

        // load config
        ConfigEntry logTime = database.queryConfig("max_log_time");
        // The budget is seeded only when no max_log_time row exists, converting seconds to
        // milliseconds, so the default 1800 becomes 1800000; an existing row, even a spent one, is
        // kept.
        if (logTime == null) {
            WZULog.d("GPAll " + config.getMaxLogTime());
            database.insertConfig("max_log_time", String.valueOf(config.getMaxLogTime() * 1000));
        }

        uploadTask = new UploadTask();
        if (handler != null && uploadTask != null) {
            handler.removeCallbacks(uploadTask);
            // The first upload runs uploadInterval seconds after construction, 15 s by default,
            // and removing callbacks first keeps only one pending.
            handler.postDelayed(uploadTask, config.getUploadInterval() * 1000);
        }

        // 调试模式时添加log标示
        if (DebugUtil.enabled) {
            tagFlag = 1;
        }

        transferTask = new DataTransferTask();
    }

    /**
     * 获取日志信息管理器实例
     *
     * @param context
     *         应用上下文
     * @param config
     *         日志上传配置参数
     *
     * @return 日志信息管理器实例
     */
    public static LogManager getInstance(Context context, UploadConfig config) {
        // Creates the manager on the first call only; later calls return it and ignore their
        // arguments.
        if (instance == null) {
            instance = new LogManager(context, config);
        }
        return instance;
    }

    /**
     * Set by the first addLog so the route decision below runs once per manager.
     */
    boolean executed = false;

    /**
     * 向本地存储中添加一条日志
     *
     * @param msg
     *         日志内容
     * @param transfer
     *         是否开启数据迁移任务
     */
    public final void addLog(String msg, int transfer) {
        if (!executed) {
            executed = true;
            // A positive remaining budget starts the ten-second countdown with database mode on;
            // zero or negative switches to the memory queue, and nothing in this class schedules
            // TimeCheckTask again.
            long delta = getLogTime();
            if (delta > 0) {
                // >0，关闭内存缓存，直接写数据库
                WZULog.d("to upload log...");
                clearTask = new TimeCheckTask();
                if (handler != null && clearTask != null) {
                    handler.removeCallbacks(clearTask);
                    handler.postDelayed(clearTask, 10 * 1000);
                }
            } else {
                // <=0,开启缓存
                useCache = true;
            }
        }

        // Debug mode or fence 1 forces every line into the table even while queue mode is on.
        if (!useCache || DebugUtil.enabled || fence == 1) {
            // ！开启缓存，开启开发者模式，开启文件缓存，直接写数据库
            WZULog.d("store into db, current flag: " + useCache + ", vfence:" + fence);
            this.database.insertLog(msg);
        } else {
            WZULog.d("store into cache, current flag: " + useCache + ", cache size: " + cache
                    .size());
            // 先判断是否超出缓存阈值，超出，丢弃顶部元素
            // The cache is locked against the transfer task, which copies and clears it on the
            // handler thread.
            synchronized (cache) {
                // The queue holds at most getCacheLimit lines, 15 by default; when full, the
                // oldest line is dropped before the new one is added.
                if (cache.size() >= config.getCacheLimit()) {
                    WZULog.d("$SERVERTEST", "remove first element");
                    cache.removeFirst();
                }
                cache.addLast(msg);
            }

            // 当有迁移开关时，开启迁移任务
            if (transfer > 0 && transferCount < config.getMaxTransfers()) {
                WZULog.d("$SERVERTEST", "start data transfer task");
                int transferDelay = config.getTransferDelay();
                if (handler != null && transferTask != null) {
                    handler.removeCallbacks(transferTask);
                    handler.postDelayed(transferTask, transferDelay * 1000);
                }
            } else {
                // 迁移次数达到上限后，每隔一小时重置
                if (transferCount >= config.getMaxTransfers()) {
                    long now = new Date().getTime();
                    if ((now - lastTransferTime) >= 60 * 60 * 1000) { // 一个小时
                        transferCount = 0;
                        lastTransferTime = now;
                    }
                }
            }
        }
    }

    /**
     * 获取日志时长
     *
     * @return 采集日志时长
     */
    private long getLogTime() {
        // Returns the stored milliseconds left, or -1 when the row's value is null.
        ConfigEntry entry = this.database.queryConfig("max_log_time");
        String value = entry.getValue();
        WZULog.d("Gpall logTime:" + value);
        return value == null ? -1 : Long.valueOf(value);
    }

    /**
     * 写入数据库的标志设置
     *
     * @param fence
     *         1，写入数据库
     */
    public final void setFence(int fence) {
        this.fence = fence;
    }

    /**
     * 时间检测任务
     */
    public final class TimeCheckTask implements Runnable {

        @Override
        public final void run() {
            // Each run subtracts the 10-second period from the stored budget and saves it, so the
            // countdown survives restarts. With 1800000 ms, the 180th run saves 0 and keeps
            // database mode; the 181st saves -10000, turns queue mode on and stops re-posting.
            long logTime = getLogTime();
            long delta = logTime - 10 * 1000;
            WZULog.d("delta:" + delta + ", restTime:" + delta);
            database.saveConfig("max_log_time", String.valueOf(delta));
            if (delta < 0) {
                // log time used up, store logs in memory cache
                WZULog.d("Delta is equals or less than 0");
                useCache = true;
                handler.removeCallbacks(clearTask);
            } else {
                // still within log time, store logs into database
                WZULog.d("Delta is larger than 0");
                useCache = false;
                handler.removeCallbacks(clearTask);
                handler.postDelayed(clearTask, 10 * 1000);
            }
        }
    }

    /**
     * 日志上传任务
     */
    public final class UploadTask implements Runnable {

        @Override
        public final void run() {
            try {
                List<LogEntry> logEntries;
                // 调试模式下只生成一次 Tag
                if (DebugUtil.enabled && TextUtils.isEmpty(preTag)) {
                    // Built once per process, since preTag is static and filled only while empty;
                    // commas join the marker, algo tag, day folder, app key with a trailing
                    // underscore, and run folder.
                    String algoTag = DebugUtil.buildAlgoTag();
                    // The +7 skips the marker and the one character after it. The day folder runs
                    // up to the last '/', and the run folder is everything after that slash.
                    String dayDir = DebugUtil.logDir.substring(DebugUtil.logDir.indexOf(
                            "1wz_yl") + 7, DebugUtil.logDir.lastIndexOf('/'));
                    String appKey = WZHttpUtil.getAppKey();
                    String runDir =
                            DebugUtil.logDir.substring(DebugUtil.logDir.lastIndexOf('/') + 1);
                    preTag = "$SERVERTEST" + "," + algoTag + "," + dayDir + "," +
                            appKey + "_" + "," + runDir;
                    WZULog.d("upload task begin. PRE_TAG:" + preTag);
                }
                // Drains the table in batches of the 20 oldest rows until a query comes back
                // empty. Rows are deleted only after sendData returns, so an exception leaves the
                // batch for the next run.
                while ((logEntries = database.queryLogs()).size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    String tag = "";
                    // 调试模式下每次上传时添加 Tag
                    if (tagFlag == 1) {
                        tag = preTag + "\n";
                        builder.append(tag);
                    }
                    for (LogEntry entry : logEntries) {
                        builder.append(entry.getJson());
                    }

                    String data = builder.toString();
                    if (!TextUtils.isEmpty(data)) {
                        // 调用上传方法
                        remoteUploader.sendData(data, tagFlag);
                    }

                    // 数据上传完毕后，删除表中的数据
                    database.deleteLogs(logEntries);
                }
            } catch (Exception e) {
                WZULog.e("Error happens when upload data." + e.getMessage());
            }

            // Reposts itself whether or not the batch loop failed, keeping one pending upload
            // every uploadInterval seconds.
            handler.removeCallbacks(uploadTask);
            WZULog.d("end this upload task");
            handler.postDelayed(uploadTask, config.getUploadInterval() * 1000);
        }
    }

    /**
     * 数据迁移任务
     */
    public final class DataTransferTask implements Runnable {

        @Override
        public final void run() {
            if (cache == null || cache.isEmpty()) {
                WZULog.d("begin to execute data transfer task, size is null or 0");
                return;
            }
            WZULog.d("begin to execute data transfer task, size: " + cache.size());
            List<String> copyList;
            // Copying and clearing under the lock, then inserting outside it, keeps addLog from
            // waiting on database writes; a line that fails to insert is logged and not retried.
            synchronized (cache) {
                copyList = new LinkedList<>(cache);
                cache.clear();
            }
            // 将内存中的数据批量写入数据库中
            for (String log : copyList) {
                try {
                    database.insertLog(log);
                } catch (Exception e) {
                    WZULog.e("Error happens when transfer data into database.");
                    e.printStackTrace();
                }
            }
            // Counts one transfer per non-empty run, checked against getMaxTransfers in addLog.
            transferCount++;
            WZULog.d("after data transfer list: " + cache.size());
            handler.removeCallbacks(transferTask);
        }
    }
}
