/*
 * When debug output is enabled, builds a directory path for this run's logs and registers three
 * file loggers with the shared log manager. The constructor copies the debug flag into the
 * manager. During execute, the path is stored in DebugUtil.logDir before any logger is created.
 * Any exception during setup is logged rather than rethrown.
 */
package com.qx.wz.sdk.control.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.externals.engine.SdkTask;
import com.qx.wz.sdk.core.StoragePathUtils;
import com.qx.wz.sdk.core.TimeUtils;
import com.qx.wz.utils.log.FileLogger;
import com.qx.wz.utils.log.LogManager;
import com.qx.wz.utils.log.WZULog;

public final class LogInitTask extends SdkTask {
    Context context;
    LogManager logger = LogManager.getInstance();
    /**
     * Wall-clock milliseconds recorded after all three loggers register; it stays 0 if debug is
     * off or setup fails.
     */
    long startTime;


    public LogInitTask(String name) {
        super(name);
        // The debug flag is copied once, at construction.
        logger.setEnabled(DebugUtil.enabled);
    }


    @Override
    public final void execute() {
        if (DebugUtil.enabled) {
            try {
                String loggerDir = new StoragePathUtils().getStorageRoot(context) + "/" + "1wz_yl";
                String today = TimeUtils.formatNow("yyyy_MM_dd");
                // For example, "SM G960_U" becomes "SMG960-U".
                String deviceName = Build.MODEL.replaceAll(" ", "").replaceAll("_", "-");
                String timeNow = TimeUtils.formatNow("HH_mm_ss");

                String apiName = WZHttpUtil.getApiName();
                // A null or empty name becomes "", so the path never contains "null".
                if (TextUtils.isEmpty(apiName)) {
                    apiName = "";
                }

                WZULog.d("today:" + today + " deviceName:" + deviceName + ", time:" + timeNow);
                // The result is shaped like root/1wz_yl/yyyy_MM_dd/model,api,HH_mm_ss and is
                // assigned before any createLogger call below.
                DebugUtil.logDir = loggerDir + "/" + today + "/" + deviceName + "," + apiName + "," + timeNow;

                FileLogger debugLogger = DebugUtil.createLogger("algo_nmea.log", null, "algo_nmea.log");
                logger.register("algo_nmea.log", debugLogger);

                FileLogger hisLogger = DebugUtil.createLogger("app.log", null, "app.log");
                logger.register("app.log", hisLogger);

                FileLogger noteLogger = DebugUtil.createLogger("test_note.txt", null, "test_note.txt");
                logger.register("test_note.txt", noteLogger);

                startTime = System.currentTimeMillis();
            } catch (Exception ex) {
                WZULog.e(ex);
            }
        }
    }

}
