package com.qx.wz.log.upload;

import android.text.TextUtils;

import com.qx.wz.debug.DebugUtil;

/**
 * 日志收集类
 */
public final class LogCollector {

    /**
     * 输出缓存内容的标志
     */
    private static final int LOOP = 0x05;
    /**
     * 日志缓存
     */
    private static StringBuffer buffer = new StringBuffer();

    /**
     * 收集日志
     *
     * @param flag
     *         flag标志
     * @param msg
     *         日志详情
     *
     * @return 缓存的日志，无输出时为 null
     */
    public static synchronized String collect(int flag, String msg) {
        // The buffer is static and shared by all callers, who take turns here. Only the LOOP flag
        // returns text; every other flag returns null.
        String result = null;

        switch (flag) {
            case LOOP:
                if (DebugUtil.enabled) {
                    msg = new StringBuilder().append("$GPEND,1,1,").append(
                            System.currentTimeMillis()).append("\n").toString();
                    buffer.append(msg);
                }

                if (buffer.length() > 0) {
                    // 去除最后一个字符
                    result = buffer.substring(0, buffer.length() - 1);
                    buffer.delete(0, buffer.length());
                }
                break;
            default:
                // Empty or null messages are ignored and leave the buffer unchanged.
                if (TextUtils.isEmpty(msg)) {
                    return null;
                }
                buffer.append(msg);
                // Guarantees each message ends with a newline, so one is never doubled.
                if (!msg.endsWith("\n")) {
                    buffer.append("\n");
                }
                break;
        }
        return result;
    }
}
