/*
 * A bean for the inertialLogConfig part of the served config, filled only through the fastjson
 * setters. ServerConfigTask does not read it directly; it passes the whole AlgServerConfig to
 * setAlgServerConfig. Fields absent from the JSON stay 0.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Algorithm log settings (times in seconds).
 */
public class InertialLogConfig {
    private long totalLogTime;
    private long uploadFrequency;
    private int beforeErrorCount;
    private int afterErrorCount;
    private int maxUploadCountPerHourError;

    public InertialLogConfig() {
    }

    public long getTotalLogTime() {
        return totalLogTime;
    }

    public void setTotalLogTime(long totalLogTime) {
        this.totalLogTime = totalLogTime;
    }

    public long getUploadFrequency() {
        return uploadFrequency;
    }

    public void setUploadFrequency(long uploadFrequency) {
        this.uploadFrequency = uploadFrequency;
    }

    public int getBeforeErrorCount() {
        return beforeErrorCount;
    }

    public void setBeforeErrorCount(int beforeErrorCount) {
        this.beforeErrorCount = beforeErrorCount;
    }

    public int getAfterErrorCount() {
        return afterErrorCount;
    }

    public void setAfterErrorCount(int afterErrorCount) {
        this.afterErrorCount = afterErrorCount;
    }

    public int getMaxUploadCountPerHourError() {
        return maxUploadCountPerHourError;
    }

    public void setMaxUploadCountPerHourError(int maxUploadCountPerHourError) {
        this.maxUploadCountPerHourError = maxUploadCountPerHourError;
    }
}
