/*
 * A plain mutable bean with a getter and setter for each of the three values. Every field starts
 * null, and no value is checked or copied.
 */
package com.qx.wz.pdr;

/**
 * What getPdrAccount() reports: the appKey and deviceId the SDK was created with and its version.
 */
public class WzPdrAccount {
    private String appKey;
    private String deviceId;
    private String sdkVersion;

    public WzPdrAccount() {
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

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
