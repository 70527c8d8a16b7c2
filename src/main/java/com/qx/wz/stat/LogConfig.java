/*
 * Holds filter log settings and counters, plus a shared UTF-16BE charset.
 */
package com.qx.wz.stat;

import java.nio.charset.Charset;

public final class LogConfig {

    final boolean enabled = false;

    String filePrefix = "";

    private int lineCount = 0;

    private int byteCount = 0;

    public final static Charset utf16Charset = Charset.forName("UTF-16BE");
}
