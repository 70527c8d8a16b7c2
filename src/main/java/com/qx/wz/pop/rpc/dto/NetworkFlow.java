/*
 * An immutable value with getters only. ShadowService.uploadNetworkFlows passes a list of these as
 * the networkFlows parameter, while the string uploads are joined into text first.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Summed network traffic of one category for one track.
 */
public class NetworkFlow {
    private String appKey;
    private String deviceId;
    private long trackId;
    private long time;
    private String category;
    private long flowSize;
    private String extra;

    /**
     * No argument is checked; null strings and any long values are stored as given.
     */
    public NetworkFlow(String appKey, String deviceId, long trackId, long time, String category, long flowSize, String extra) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.trackId = trackId;
        this.time = time;
        this.category = category;
        this.flowSize = flowSize;
        this.extra = extra;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getTime() {
        return time;
    }

    public String getCategory() {
        return category;
    }

    public long getFlowSize() {
        return flowSize;
    }

    public String getExtra() {
        return extra;
    }
}
