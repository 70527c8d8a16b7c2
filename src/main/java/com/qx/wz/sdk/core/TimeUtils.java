/*
 * Formats times with a caller-given SimpleDateFormat pattern and keeps a wall-clock and a
 * monotonic start mark, each recorded on its first request and cleared together by reset.
 */
package com.qx.wz.sdk.core;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtils {
    
    /**
     * 将当前时间格式化
     * 
     * @param format
     *          时间格式，具体请查看
     *          <code>java.text.SimpleDateFormat</code>
     */
    public static String formatNow(String format) {
        return formatTime(format, System.currentTimeMillis());
    }

    /**
     * 格式化指定的时间
     * 
     * @param format
     *          时间格式，具体请查看
     *          <code>java.text.SimpleDateFormat</code>
     * @param time
     *          指定的时间
     */
    public static String formatTime(String format, long time) {
        // A null or empty pattern gives null instead of throwing; an invalid non-empty pattern
        // still throws from the SimpleDateFormat constructor.
        if (TextUtils.isEmpty(format)) {
            return null;
        }
        // A new formatter per call uses the default locale and time zone, so results vary with
        // device settings.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(time);
        return sdf.format(date);
    }

    // 首次调用时记录的毫秒时间
    private static long startMillis = -1;

    public static long getStartMillis() {
        // -1 marks "not yet recorded", so the first call fixes the value and later calls return it
        // unchanged until reset.
        if (startMillis < 0) {
            startMillis = System.currentTimeMillis();
        }
        return startMillis;
    }

    // 首次调用时记录的纳秒时间
    private static long startNanos = -1;

    /**
     * Recorded on its own first call, so it is not taken at the same moment as getStartMillis
     * unless both are first called together.
     */
    public static long getStartNanos() {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        return startNanos;
    }

    public static void reset() {
        startMillis = -1;
        startNanos = -1;
    }

}
