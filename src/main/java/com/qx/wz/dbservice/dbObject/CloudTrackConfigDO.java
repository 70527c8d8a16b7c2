/*
 * Immutable as shown: the id, entity name and the sampling and uploading intervals are set only by
 * the constructor.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * One stored collecting config row of the cloud track database.
 */
public class CloudTrackConfigDO {

    private long id;

    private String entityName;

    private int samplingInterval;

    private int uploadingInterval;

    public CloudTrackConfigDO(long id, String entityName, int samplingInterval, int uploadingInterval) {
        this.id = id;
        this.entityName = entityName;
        this.samplingInterval = samplingInterval;
        this.uploadingInterval = uploadingInterval;
    }
}
