/*
 * Static debug settings shared by the SDK: the enabled switch gates file logging, and logDir,
 * algoMask and extraTag feed log locations and upload tags. buildAlgoTag turns the set mask bits
 * into a tag. createLogger hands out an enabled file logger only when debugging is on, and
 * logMessage forwards text to LogManager. reset clears the directory, mask and tag but leaves
 * enabled as it is.
 */
package com.qx.wz.debug;

import android.text.TextUtils;

import com.qx.wz.sdk.core.Preconditions;
import com.qx.wz.utils.log.FileLogger;
import com.qx.wz.utils.log.LogManager;
import com.qx.wz.utils.log.PlainFileLogger;
import com.qx.wz.utils.log.WZULog;

import java.util.HashMap;
import java.util.Map;

public final class DebugUtil {
    public static boolean enabled = false;


    public static String logDir = "";

    public static int algoMask = 0;

    public static String extraTag = "";

    static Map<Integer, String> algoNames = new HashMap<>();

    static {

        algoNames.put(3, "PDR");
        algoNames.put(4, "VDR");
        algoNames.put(5, "DRIFT");
        algoNames.put(6, "MapMatch");
    }

    /**
     *  提供一个复位接口给外界
     */
    public static void reset() {
        logDir = "";
        algoMask = 0;
        extraTag = "";
    }

    public static String buildAlgoTag() {
        String preTag = "";
        WZULog.d("DebugUtil.sAlgoMask is " + algoMask);
        boolean empty = true;
        // Bits 1 to 30 are tested, never bit 0 or 31. For algoMask 24 (bits 3 and 4) and extraTag
        // "x" the result is "PDR_VDR_x". A set bit with no name logs an error and adds nothing.
        for (int i = 1; i < 31; i ++){
            int bit = 1 << i;
            if ((algoMask & bit) != 0) {
                WZULog.d("contains " + i + ", t=" + algoMask);
                if (algoNames.get(i) == null) {
                    WZULog.e("");
                } else if (empty) {
                    empty = false;
                    preTag += algoNames.get(i);
                } else {
                    preTag += "_"+algoNames.get(i);
                }
            }
        }

        WZULog.d(preTag + "_" + extraTag );
        WZULog.d("@@DebugUtil.sAlgoMask is " + algoMask);
        if (!TextUtils.isEmpty(extraTag)) {
            preTag += "_"+ extraTag;//把自定义后缀加入到preTag中
        }
        return preTag;
    }



    /**
     * 创建日志输出流
     */
    public static FileLogger createLogger(String tag, String outputPath, String sensorName) {

        // 是否输出调试日志
        if (!DebugUtil.enabled) {
            // Disabled debugging yields null, so callers must accept a null logger.
            return null;
        }

        if (Preconditions.isNullOrEmpty(outputPath)) {
            outputPath = logDir;
        }

        PlainFileLogger logger = new PlainFileLogger(tag, outputPath, sensorName);
        // The writer is enabled before it is returned.
        logger.enable();
        return logger;
    }

    /**
     * 输出日志
     */
    public static void logMessage(String sensorName, String text) {

        if (!DebugUtil.enabled || TextUtils.isEmpty(text) || TextUtils.isEmpty(sensorName)) {
            return;
        }

        // Write failures are swallowed, so logging never throws into the caller.
        try {
            LogManager.getInstance().write(sensorName, text);
        } catch (Exception e) {
        }
    }

}
