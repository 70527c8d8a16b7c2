/*
 * Immutable pair read from the database; the id lets deleteWaypoints remove exactly the rows that
 * were sent.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * One stored waypoint row: its id and its JSON text.
 */
public class WaypointDO {

    private long id;

    private String json;

    public WaypointDO(long id, String json) {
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
