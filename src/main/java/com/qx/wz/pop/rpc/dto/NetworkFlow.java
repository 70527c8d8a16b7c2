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

    public NetworkFlow() {
    }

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

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getFlowSize() {
        return flowSize;
    }

    public void setFlowSize(long flowSize) {
        this.flowSize = flowSize;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
