/*
 * A FileLogger whose file holds only the raw message text, one line per message, with no console
 * output.
 */
package com.qx.wz.utils.log;

import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class PlainFileLogger extends FileLogger {

    public PlainFileLogger(String tag, String logDir, String fileName) {
        super(tag, logDir, fileName);
    }

    @Override
    protected final boolean initHandlers() throws Exception {
        logger.setLevel(Level.INFO);

        FileHandler fileHandler = new FileHandler(logDir + '/' + fileName);
        fileHandler.setLevel(Level.INFO);
        // Replaces the FileHandler default output with the bare message, so write("abc") appends
        // the line abc.
        fileHandler.setFormatter(new PlainFormatter());// custom formatter

        logger.addHandler(fileHandler);

        return true;
    }

    final class PlainFormatter extends Formatter {
        @Override
        public final String format(LogRecord record) {
            // The message is not run through parameter substitution, and a null record gives null.
            return record == null ? null : record.getMessage() + '\n';
        }
    }
}
