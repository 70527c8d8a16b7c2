/*
 * Holds the tunable numbers for log upload as mutable fields with defaults: the collection budget
 * and upload period in seconds, the memory queue's size parts, the delay before queued lines move
 * to the database, and the cap on such moves. cacheBase has no getter and is read only through
 * getCacheLimit.
 */
package com.qx.wz.log.config;

/**
 * 日志上传参数配置
 */
public final class UploadConfig {

    /**
     * 日志采集时长，单位秒
     */
    private long maxLogTime = 1800;
    /**
     * 日志上传间隔，单位秒
     */
    private long uploadInterval = 15;
    /**
     * 缓存上限的基础值，与迁移延时之和为缓存上限
     */
    private int cacheBase = 10;
    /**
     * 日志迁移延时，单位秒
     */
    private int transferDelay = 5;
    /**
     * 最大日志迁移次数
     */
    private int maxTransfers = 50;

    public final long getMaxLogTime() {
        return maxLogTime;
    }

    public final void setMaxLogTime(long maxLogTime) {
        this.maxLogTime = maxLogTime;
    }

    public final long getUploadInterval() {
        return uploadInterval;
    }

    public final void setUploadInterval(long uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    public final void setCacheBase(int cacheBase) {
        this.cacheBase = cacheBase;
    }

    public final int getTransferDelay() {
        return transferDelay;
    }

    public final void setTransferDelay(int transferDelay) {
        this.transferDelay = transferDelay;
    }

    public final void setMaxTransfers(int maxTransfers) {
        this.maxTransfers = maxTransfers;
    }

    public final int getMaxTransfers() {
        return maxTransfers;
    }

    /**
     * The queue limit is the sum of the two fields, so the defaults give 10 + 5 = 15 lines, and
     * raising transferDelay to 8 raises it to 18.
     */
    public final int getCacheLimit() {
        return cacheBase + transferDelay;
    }
}
