/*
 * Writes text messages to a file through a java.util.logging Logger that is set up on the first
 * write after enable is called. write, close and initHandlers run under the instance lock, and
 * enabled is volatile so the unlocked enable is seen by the next write. Subclasses change only
 * initHandlers; FileLoggers with the same fileName get the same Logger and so share its handlers.
 */
package com.qx.wz.utils.log;

import android.text.TextUtils;

import com.qx.wz.sdk.core.FileLogWriter;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileLogger {

    protected String tag;
    protected String logDir;
    protected String fileName;
    protected Logger logger;
    private boolean initialized;
    private volatile boolean enabled;

    public FileLogger(String tag, String logDir, String fileName) {
        this.tag = tag;
        this.logDir = logDir;
        this.fileName = fileName;
    }

    /**
     * Nothing is checked until enable is called, so an empty fileName or logDir only fails on the
     * first enabled write. If initHandlers throws, initialized stays false and the next write
     * tries again.
     */
    public final synchronized void write(String message) throws Exception {
        if (!enabled) {
            return;
        }

        if (!initialized) {
            if (TextUtils.isEmpty(this.fileName) || TextUtils.isEmpty(this.logDir)) {
                throw new NullPointerException("name is null");
            }

            FileLogWriter.getInstance().makeDirs(this.logDir);

            this.logger = Logger.getLogger(this.fileName);
            initialized = initHandlers();
        }

        if ((message == null) || (logger == null)) {
            throw new NullPointerException("message null or no init");
        } else {
            logger.info(message);
        }
    }

    protected boolean initHandlers() throws Exception {
        logger.setLevel(Level.INFO);

        // Created first, so a failure here leaves no console handler behind.
        FileHandler fileHandler = new FileHandler(logDir + '/' + fileName);

        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        logger.addHandler(consoleHandler);

        fileHandler.setLevel(Level.INFO);
        logger.addHandler(fileHandler);

        return true;
    }

    /**
     * An instance that never finished initializing returns at once and stays enabled; otherwise
     * every handler is closed and detached, and writes are dropped until enable is called again.
     */
    public final synchronized void close() {
        if (!initialized) {
            return;
        }

        try {
            for (Handler handler : logger.getHandlers()) {
                handler.close();
                logger.removeHandler(handler);
            }
        } catch (Exception ignore) {
        }

        enabled = false;
        initialized = false;

        logger = null;
        fileName = null;
        logDir = null;
        tag = null;
    }

    public final void enable() {
        enabled = true;
    }

}
