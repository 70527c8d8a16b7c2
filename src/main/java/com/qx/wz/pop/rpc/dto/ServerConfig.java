package com.qx.wz.pop.rpc.dto;

/**
 * Upload settings; the initial values are the built-in config's.
 */
public class ServerConfig {
    private boolean needUploadLocation = true;
    private boolean needUploadLog = true;
    private int quickUploadLocationSecond = 10;
    private int slowUploadLocationSecond = 30;
    private int uploadLocationSecond = 60;
    private int uploadLogSecond = 60;
    private int sendGGASendTime = 60;
    private int userSetGGATime = 120;
    private String uploadLogLevel = "DEBUG";
    private float quickUploadMinDistance = 50;
    private float slowUploadMinDistance = 100;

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

    public int getQuickUploadLocationSecond() {
        return quickUploadLocationSecond;
    }

    public void setQuickUploadLocationSecond(int quickUploadLocationSecond) {
        this.quickUploadLocationSecond = quickUploadLocationSecond;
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

    public int getSendGGASendTime() {
        return sendGGASendTime;
    }

    public void setSendGGASendTime(int sendGGASendTime) {
        this.sendGGASendTime = sendGGASendTime;
    }

    public int getUserSetGGATime() {
        return userSetGGATime;
    }

    public void setUserSetGGATime(int userSetGGATime) {
        this.userSetGGATime = userSetGGATime;
    }

    public String getUploadLogLevel() {
        return uploadLogLevel;
    }

    public void setUploadLogLevel(String uploadLogLevel) {
        this.uploadLogLevel = uploadLogLevel;
    }

    public float getQuickUploadMinDistance() {
        return quickUploadMinDistance;
    }

    public void setQuickUploadMinDistance(float quickUploadMinDistance) {
        this.quickUploadMinDistance = quickUploadMinDistance;
    }

    public float getSlowUploadMinDistance() {
        return slowUploadMinDistance;
    }

    public void setSlowUploadMinDistance(float slowUploadMinDistance) {
        this.slowUploadMinDistance = slowUploadMinDistance;
    }
}
