/*
 * Immutable pair read from the database; the id lets deleteCloudLogs remove exactly the rows that
 * were sent.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * One stored cloud log row: its id and its JSON text.
 */
public class CloudLogDO {

    private long id;

    private String json;

    public CloudLogDO(long id, String json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public String getJson() {
        return json;
    }
}
