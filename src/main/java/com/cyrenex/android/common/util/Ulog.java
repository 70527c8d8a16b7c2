/*
 * Each static method passes the tag and the message, with null replaced by empty text, to the
 * matching android.util.Log level; the three-argument e also passes the Throwable.
 */
package com.cyrenex.android.common.util;

import android.util.Log;

/**
 * Description: log facade over android.util.Log; a null message is logged as empty.
 */
public final class Ulog {

    /**
     * Private so the class is used only through its static methods.
     */
    private Ulog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, text(msg), tr);
    }

    private static String text(String msg) {
        return msg == null ? "" : msg;
    }
}
