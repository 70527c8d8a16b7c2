/*
 * Holds one row of the log table, its id and JSON text, so callers can delete processed rows by
 * id.
 */
package com.qx.wz.log.entry;

/**
 * log entry
 */
public final class LogEntry {

    private long id;
    private String json;

    public LogEntry() {
    }

    public LogEntry(long id, String json) {
        this.id = id;
        this.json = json;
    }

    public final long getId() {
        return id;
    }

    public final String getJson() {
        return json;
    }
}
