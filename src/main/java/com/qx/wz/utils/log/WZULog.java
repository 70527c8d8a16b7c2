/*
 * Starts and stops the debug logging session and offers static printf-style helpers. open fetches
 * the shared LogManager, mirrors DebugUtil.enabled into it and, when debugging is on, builds a
 * per-device directory and registers three FileLoggers under their file-name tags. The i, d, d2
 * and e helpers add caller details to a formatted message and pass it to DebugUtil.logMessage
 * under the app.log tag. They do nothing while DebugUtil.enabled is false.
 */
package com.qx.wz.utils.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.sdk.core.StoragePathUtils;
import com.qx.wz.sdk.core.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WZULog {

    Context mContext ;

    static LogManager mLogManager ;

    int state = WZULogState.CLOSED ;

    private static WZULog sInstance = null ;

    private WZULog() {
    }

    public static WZULog getInstance() {
        if (sInstance == null){
            sInstance = new WZULog() ;
        }

        return sInstance ;
    }

    static private final class WZULogState {
        final static int OPEN = 1 ;
        final static int CLOSED = 0x02 ;
        private final static int[] VALUES =  {
                OPEN, CLOSED
        } ;
    }

    /**
     * The context getPath falls back on when external storage is not mounted.
     */
    public static void setContext(Context context) {
        getInstance().mContext = context ;
    }

    private String deviceId = null ;
    /**
     * Repeated calls while OPEN are ignored, so the first deviceId stays in use until close.
     */
    public void open(String deviceId) {
        if (state == WZULogState.OPEN) {
            return ;
        }

        state = WZULogState.OPEN ;

        mLogManager = LogManager.getInstance() ;
        mLogManager.setEnabled(DebugUtil.enabled);

        this.deviceId = deviceId ;

        run() ;

    }

    public static final String SALGO = "algo_nmea.log";
    public static final String VIEWLOCATION = "algo_view.log";
    public static final String STEST_NOTE = "test_note.txt";
    public static final String SAPPLOG = "app.log" ;

    /**
     * A failure while building the path or creating a logger goes to e(Exception) instead of
     * propagating. Loggers registered before it stay registered, and mBeginTime is set only after
     * all three are registered.
     */
    private void run() {
        String logDir;
        if (DebugUtil.enabled) {
            try {

                logDir = getPath();
                DebugUtil.logDir = logDir;
                FileLogger nmealogger = DebugUtil.createLogger(SALGO, null , SALGO);
                mLogManager.register(SALGO, nmealogger);

                FileLogger applogger = DebugUtil.createLogger(SAPPLOG, null , SAPPLOG);
                mLogManager.register(SAPPLOG, applogger);

                FileLogger noteLog = DebugUtil.createLogger(STEST_NOTE, null , STEST_NOTE);
                mLogManager.register(STEST_NOTE, noteLog);


                mBeginTime = System.currentTimeMillis();

            } catch (Exception e) {

                e(e);

            }
        }
    }


    /**
     * Closes the three debug loggers, whether run or LogInitTask registered them; closing one that
     * is not open does nothing.
     */
    public void close() {

        // Resetting the state lets open run again; when DebugUtil.enabled is set, run then
        // registers new loggers under the same tags, replacing the closed ones in the map.
        state = WZULogState.CLOSED ;

        mLogManager = LogManager.getInstance() ;
        mLogManager.close(SALGO);
        mLogManager.close(SAPPLOG) ;
        mLogManager.close(STEST_NOTE);


    }

    /**
     * Builds root/1wz_yl/<yyyy_MM_dd>/<model>,<deviceId>,<HH_mm_ss>, so each open gets its own
     * directory. For example, a model of "Ab Cd_2" becomes AbCd-2, and an empty deviceId leaves
     * two adjacent commas, as in AbCd-2,,<time>.
     */
    private String getPath() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(
                new StoragePathUtils().getStorageRoot(mContext)
        ) ;

        pathBuilder.append("/1wz_yl") ;

        String today = TimeUtils.formatNow("yyyy_MM_dd");
        String time = TimeUtils.formatNow("HH_mm_ss");
        String deviceName = Build.MODEL.replaceAll(" ", "").replaceAll("_", "-");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        d("today:" + today+ " deviceName:" + deviceName + ", time:" + time) ;

        return pathBuilder.toString() + "/" + today + "/" + deviceName + "," + deviceId + "," + time;
    }

    static long mBeginTime ;

    private static final String SEPARATOR = "," ;

    private static String getDefaultTag(StackTraceElement elem) {

        String[] splitArr = elem.getFileName().split("\\.");
        String tagName = splitArr[0];
        return tagName;
    }

    private static final boolean m_bPrintLog = false ;

    /**
     * stackPos is not read; the frame is taken at a fixed depth of four, clamped to the last frame
     * when the stack is shorter.
     */
    private static void printLog(String tag, String format, String type, int stackPos, Object... args) {
        if (!enablePrintLog())
            return;

        // If format is null, String.format throws and the text stays "No Message."; if the pattern
        // does not match args, the raw format is kept.
        String msg = format == null ? "No Message." : format;
        try{
            msg = String.format(format, args);
        }catch(Exception e){
        }

        String dumpMsg = "";
        int pos = Math.min(4, Thread.currentThread().getStackTrace().length - 1);
        StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[pos];

        // d2 passes the QXLOG tag, which skips the caller prefix and logs only the tag and the
        // message.
        if ("QXLOG".equals(tag)) {
            dumpMsg = tag + " " + msg;
        } else {
            dumpMsg = getLogInfo(stackTrace, type, tag + " " + msg);
        }

        DebugUtil.logMessage(SAPPLOG, dumpMsg);

    }

    public static void i(String format, Object... args) {
        printLog("", format, "Info", 4, args);
    }

    /**
     * Each stack frame is logged as its own Error line before the exception message, and a null
     * message is logged as "No Message.".
     */
    public static void e(Exception ex) {
        if (enablePrintLog()) {
            ex.printStackTrace();
        }
        StackTraceElement[] elems = ex.getStackTrace();
        for (StackTraceElement elem : elems) {
            e("FileName:" + elem.getFileName() + "," + "MethodName:" + elem.getMethodName() + ","
                    + "LineNumber:" + elem.getLineNumber());
        }
        e(ex.getMessage());
    }

    public static void e(String format, Object... args) {
        printLog("", format, "Error", 6, args);
    }

    public static void d(String format, Object... args) {
        printLog("", format, "Debug", 3, args);
    }

    public static void d2(String format, Object... args) {
        printLog("QXLOG", format, "Debug", 3, args);
    }


    private static boolean enablePrintLog() {
        return DebugUtil.enabled;
    }

    private static String getLogInfo(StackTraceElement elem, String type, String message) {
        StringBuilder sb = new StringBuilder();
        long threadID = Thread.currentThread().getId();
        String fileName = elem.getFileName();
        String methodName = elem.getMethodName();
        String formatter = " %s";
        int LineNumber = elem.getLineNumber();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss|SSS ");

        sb.append(sdf.format(new Date()));
        sb.append("QXLOG" + SEPARATOR);
        sb.append(String.format("%7s", type)).append(SEPARATOR);
        sb.append(String.format(formatter, "ThreadID[" + threadID + "]")).append(SEPARATOR);
        sb.append(String.format(formatter, fileName)).append(SEPARATOR);
        sb.append(String.format(formatter, methodName));
        sb.append(SEPARATOR).append(String.format(formatter, "Line#" + LineNumber));
        if (message != null && !message.isEmpty()) {
            sb.append(SEPARATOR).append(String.format(formatter, message));
        }

        return sb.toString();
    }

}
