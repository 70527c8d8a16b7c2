/*
 * Routes tagged messages to FileLoggers registered under those tags, using one process-wide
 * instance and a concurrent map. Callers register loggers and then write; setEnabled is a global
 * switch that drops every write while off.
 */
package com.qx.wz.utils.log;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LogManager {

    private ConcurrentMap<String, FileLogger> loggers = new ConcurrentHashMap<>();

    private static LogManager instance;

    private boolean enabled;

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    /**
     * Checks run in order: while disabled nothing is checked or thrown, an empty tag or message
     * throws NullPointerException, and a tag with no registered logger is dropped silently.
     */
    public final void write(String tag, String message) throws Exception {
        if (!enabled) return;

        if (TextUtils.isEmpty(tag)) {
            throw new NullPointerException("tag null");
        }
        if (TextUtils.isEmpty(message)) {
            throw new NullPointerException("message null");
        }

        FileLogger logger = loggers.get(tag);
        if (logger == null) {
            return;
        }
        logger.write(message);

    }

    /**
     * The logger stays registered after closing. Its writes are then dropped because close
     * disables it.
     */
    public final void close(String tag) {
        FileLogger logger = loggers.get(tag);
        if (logger != null) {
            logger.close();
        }

    }


    public final boolean register(String tag, FileLogger fileLogger) {
        if (TextUtils.isEmpty(tag) || (fileLogger == null)) {
            return false;
        }

        // A second register under the same tag replaces the earlier logger without closing it.
        loggers.put(tag, fileLogger);

        return true;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
