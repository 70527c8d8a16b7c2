/*
 * Holds one row of the config table, its id and stored string value, as read by the database
 * lookup.
 */
package com.qx.wz.log.entry;

/**
 * configuration entry
 */
public final class ConfigEntry {

    private long id;
    private String value;

    public ConfigEntry() {
    }

    public ConfigEntry(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
