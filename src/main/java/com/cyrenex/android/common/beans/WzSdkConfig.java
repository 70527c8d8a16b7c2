package com.cyrenex.android.common.beans;

import java.util.Map;

/**
 * Description: Sdk engine config
 */
public abstract class WzSdkConfig {

    /**
     * Fields are public and also have accessors, and both paths read and write the same value.
     */
    public String mAppKey;

    public String mAppSecret;

    public String mAppUser;

    /**
     * Has no setter, so it stays null unless assigned directly or by a subclass.
     */
    public WzLocationTech mLocationTech;

    public boolean mEnableMockLocation;

    /** the sensor category in this device */
    public WzDeviceCategory mWzDeviceCategory = WzDeviceCategory.PHONE;

    /**
     * Together with the PHONE category and upload on, this is the default used when nothing is
     * set.
     */
    public String mDeviceName = "Unknown";

    public boolean mLocationUpload = true;

    /** extra info hash map */
    public Map<String,String> mExtras;

    /** a switch controlling sdk close */
    public Boolean enableSdkClose;

    /**
     * 构造函数
     * @param appKey   appKey
     * @param appSecret    appSecret
     * @param appUser appUser
     */
    public WzSdkConfig(final String appKey,
                       final String appSecret,
                       final String appUser) {
        // Credentials are stored as given, with no null or empty checks.
        mAppKey = appKey;
        mAppSecret = appSecret;
        mAppUser = appUser;
    }

    /**
     * getter method
     * @see WzSdkConfig#mLocationTech
     * @return the mLocationTech
     */
    public WzLocationTech getLocationTech() {
        return mLocationTech;
    }

    /**
     * getter method
     * @see WzSdkConfig#mAppKey
     * @return the mAppKey
     */
    public String getAppKey() {
        return mAppKey;
    }

    /**
     * getter method
     * @see WzSdkConfig#mAppSecret
     * @return the mAppSecret
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * getter method
     * @see WzSdkConfig#mAppUser
     * @return the mAppUser
     */
    public String getAppUser() {
        return mAppUser;
    }

    /**
     * getter method
     * @see WzSdkConfig#mEnableMockLocation
     * @return the mEnableMockLocation
     */
    public boolean isEnableMockLocation() {
        return mEnableMockLocation;
    }

    /**
     * setter method
     * @see WzSdkConfig#mEnableMockLocation
     * @param enableMockLocation the mEnableMockLocation
     */
    public void setEnableMockLocation(final boolean enableMockLocation) {
        this.mEnableMockLocation = enableMockLocation;
    }

    /**
     * getter method
     * @see WzSdkConfig#mWzDeviceCategory
     * @return the mWzDeviceCategory
     */
    public WzDeviceCategory getWzDeviceCategory() {
        return mWzDeviceCategory;
    }

    /**
     * setter method
     * @see WzSdkConfig#mWzDeviceCategory
     * @param wzDeviceCategory the mWzDeviceCategory
     */
    public void setWzDeviceCategory(final WzDeviceCategory wzDeviceCategory) {
        this.mWzDeviceCategory = wzDeviceCategory;
    }

    /**
     * getter method
     * @see WzSdkConfig#mDeviceName
     * @return the mDeviceName
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * setter method
     * @see WzSdkConfig#mDeviceName
     * @param deviceName the mDeviceName
     */
    public void setDeviceName(final String deviceName) {
        this.mDeviceName = deviceName;
    }

    /**
     * getter method
     * @see WzSdkConfig#mLocationUpload
     * @return the mLocationUpload
     */
    public boolean isLocationUpload() {
        return mLocationUpload;
    }

    /**
     * setter method
     * @see WzSdkConfig#mLocationUpload
     * @param locationUpload the mLocationUpload
     */
    public void setLocationUpload(final boolean locationUpload) {
        this.mLocationUpload = locationUpload;
    }

    /**
     * getter method
     * @see WzSdkConfig#mExtras
     * @return the mExtras
     */
    public Map<String, String> getExtras() {
        // Returns the stored map itself, so changes made through it affect this config.
        return mExtras;
    }

    /**
     * setter method
     * @see WzSdkConfig#mExtras
     * @param extras the mExtras
     */
    public void setExtras(final Map<String, String> extras) {
        this.mExtras = extras;
    }

    /**
     * getter method
     * @see WzSdkConfig#enableSdkClose
     * @return the enableSdkClose
     */
    public Boolean getEnableSdkClose() {
        // Boxed and null until set. Unboxing it without a check throws NullPointerException.
        return enableSdkClose;
    }

    /**
     * setter method
     * @see WzSdkConfig#enableSdkClose
     * @param enableSdkClose the enableSdkClose
     */
    public void setEnableSdkClose(final Boolean enableSdkClose) {
        this.enableSdkClose = enableSdkClose;
    }
}
