/*
 * A bean for the serverConfig part. ServerConfigTask passes it whole to setServerConfig when it is
 * present. fastjson calls setters only for keys it finds, so a served object missing a key keeps
 * the initial value; for example, an answer without uploadLogSecond still gives 60.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Upload settings; the initial values are the built-in config's.
 */
public class ServerConfig {
    private boolean needUploadLocation = true;
    private boolean needUploadLog = true;
    /**
     * The built-in PDR config repeats these same numbers, so falling back to it changes none of
     * them.
     */
    private int slowUploadLocationSecond = 30;
    private int uploadLocationSecond = 60;
    private int uploadLogSecond = 60;
    /**
     * Keys in the served JSON with no matching setter here are dropped during parsing, for example
     * quickUploadLocationSecond and slowUploadMinDistance in the built-in config.
     */
    private float quickUploadMinDistance = 50;

    public ServerConfig() {
    }

    public boolean isNeedUploadLocation() {
        return needUploadLocation;
    }

    public void setNeedUploadLocation(boolean needUploadLocation) {
        this.needUploadLocation = needUploadLocation;
    }

    public boolean isNeedUploadLog() {
        return needUploadLog;
    }

    public void setNeedUploadLog(boolean needUploadLog) {
        this.needUploadLog = needUploadLog;
    }

    public int getSlowUploadLocationSecond() {
        return slowUploadLocationSecond;
    }

    public void setSlowUploadLocationSecond(int slowUploadLocationSecond) {
        this.slowUploadLocationSecond = slowUploadLocationSecond;
    }

    public int getUploadLocationSecond() {
        return uploadLocationSecond;
    }

    public void setUploadLocationSecond(int uploadLocationSecond) {
        this.uploadLocationSecond = uploadLocationSecond;
    }

    public int getUploadLogSecond() {
        return uploadLogSecond;
    }

    public void setUploadLogSecond(int uploadLogSecond) {
        this.uploadLogSecond = uploadLogSecond;
    }

    public float getQuickUploadMinDistance() {
        return quickUploadMinDistance;
    }

    public void setQuickUploadMinDistance(float quickUploadMinDistance) {
        this.quickUploadMinDistance = quickUploadMinDistance;
    }
}
