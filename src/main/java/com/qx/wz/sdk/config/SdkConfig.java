/*
 * Holds the SDK's settings, each starting from a field initializer. They cover the network
 * endpoint and timeouts, location sampling, inertial and map-matching algorithm class names and
 * rates, and sensor scale factors. Setters change single values; some ignore empty strings or
 * empty lists, while others store whatever they are given. applyDefaults puts unset or cleared
 * values back, including zero or null fields left by a deserializer or by those permissive
 * setters. Scale values are stored as double and read as float.
 */
package com.qx.wz.sdk.config;

import android.text.TextUtils;

import com.qx.wz.sdk.control.ProviderType;
import com.qx.wz.sdk.core.Preconditions;
import com.qx.wz.utils.log.WZULog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class SdkConfig implements Serializable {
    /**
     * host and fallbackHost start with the same address. Nothing in this class changes either one,
     * and applyDefaults does not restore them.
     */
    private String host = "203.0.113.1";

    private String fallbackHost = "203.0.113.1";

    private int port = 8000;

    private String protocol = "rest";

    private int connectTimeout = 3000;

    private int readTimeout = 3000;

    private int writeTimeout = 5000;

    private String httpMethod = "POST";

    private boolean encryptEnabled = true;

    /**
     * Stays null until setAlgorithmTypes stores a list or applyDefaults fills in the four default
     * providers.
     */
    private List<Integer> algorithmTypes;

    private String locationProvider = "gps";

    private long locationIntervalMs = 1000;

    private float minDistance = 1.0f;

    private long pollIntervalMs = 200; // ms

    private long uploadIntervalMs = 200;

    private int pdrSensorType = 22;

    private int pdrRate = 50;

    private String pdrAlgorithm = "com.qx.wz.inertial.WZAlgorithmInertialPDR";

    private int inertialType;

    private int vdrSensorType = 22;

    private int vdrRate = 20;

    private boolean vdrUpload = true;

    private int vdrTmpCounter = 10;

    private String vdrAlgorithm = "com.qx.wz.inertial.WZAlgorithmInertialVDR";

    private String mapMatchAlgorithm = "com.qx.wz.algo_mapmatching.WZAlgorithmMapMatching";

    private String dataServiceHelper = "com.qx.wz.externals.WzDataServiceHelper";

    private boolean nmeaReceiver = true;

    /**
     * Kept as an opaque rule string. This class only stores it, and applyDefaults restores this
     * exact text when it is empty.
     */
    private String algorithmRule = "1:32;32:16,64;64:0";

    private long mmDelayMs = 200;

    private boolean mmLite = true;

    private boolean mmLongSocket = true;

    /**
     * 0X3f is 63, the low six bits set. A setter value replaces the whole mask, so clearing one
     * bit means passing the mask without that bit.
     */
    private int mmRequestSwitch = 0X3f;

    private long mmFixTime = 15000;

    private String algorithmVersion = "1.0.0";

    private String mapVersion = "1.0.0";

    private String serviceVersion = "1.0.6";

    private double headingScale = 1.0;

    private double gyroScale = 1.0;

    private double magScale = 1.0;

    private double stepScale = 1.0;

    private double accelScale = 1.0;

    public final boolean isEncryptEnabled() {
        return this.encryptEnabled;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getLocationProvider() {
        return this.locationProvider;
    }

    /**
     * A null or empty provider is ignored and the previous value is kept. setVdrAlgorithm and
     * setAlgorithmRule follow the same rule.
     */
    public final void setLocationProvider(String provider) {
        if (!TextUtils.isEmpty(provider)) {
            this.locationProvider = provider;
        }
    }

    public final long getLocationIntervalMs() {
        return this.locationIntervalMs;
    }

    /**
     * Unlike setLocationProvider, this setter makes no check. A 0 or negative value is stored and
     * is only replaced when applyDefaults later runs.
     */
    public final void setLocationIntervalMs(long interval) {
        this.locationIntervalMs = interval;
    }

    public final float getMinDistance() {
        return this.minDistance;
    }

    public final void setMinDistance(float distance) {
        this.minDistance = distance;
    }

    public final int getPdrSensorType() {
        return this.pdrSensorType;
    }

    public final void setPdrSensorType(int sensorType) {
        this.pdrSensorType = sensorType;
    }

    public final int getPdrRate() {
        return this.pdrRate;
    }

    public final void setPdrRate(int pdrRate) {
        this.pdrRate = pdrRate;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this config's list.
     */
    public final List<Integer> getAlgorithmTypes() {
        return this.algorithmTypes;
    }

    public final void setAlgorithmTypes(List<Integer> algorithmTypes) {
        // Stores the caller's list by reference rather than a copy. A list rejected by
        // Preconditions.isEmptyList leaves the previous value, so this setter cannot reset the
        // field to null.
        if (!Preconditions.isEmptyList(algorithmTypes)) {
            this.algorithmTypes = algorithmTypes;
        }
    }

    public final void setInertialType(int inertialType) {
        this.inertialType = inertialType;
    }

    public final int getVdrSensorType() {
        return this.vdrSensorType;
    }

    public final void setVdrSensorType(int vdrSensorType) {
        this.vdrSensorType = vdrSensorType;
    }

    public final int getVdrRate() {
        return this.vdrRate;
    }

    public final void setVdrRate(int vdrRate) {
        this.vdrRate = vdrRate;
    }

    public final String getVdrAlgorithm() {
        return this.vdrAlgorithm;
    }

    public final void setVdrAlgorithm(String algorithm) {
        if (!TextUtils.isEmpty(algorithm)) {
            this.vdrAlgorithm = algorithm;
        }
    }

    public final void setNmeaReceiver(boolean nmeaReceiver) {
        this.nmeaReceiver = nmeaReceiver;
    }

    public final String getAlgorithmRule() {
        return this.algorithmRule;
    }

    public final void setAlgorithmRule(String rule) {
        if (!TextUtils.isEmpty(rule)) {
            this.algorithmRule = rule;
        }
    }

    public final String getMapMatchAlgorithm() {
        return mapMatchAlgorithm;
    }

    /**
     * Stores null or empty as given, unlike setVdrAlgorithm; applyDefaults puts the default class
     * name back in that case. setDataServiceHelper behaves the same way.
     */
    public final void setMapMatchAlgorithm(String algorithm) {
        this.mapMatchAlgorithm = algorithm;
    }

    public final String getDataServiceHelper() {
        return dataServiceHelper;
    }

    public final void setDataServiceHelper(String helper) {
        this.dataServiceHelper = helper;
    }

    public final long getMmDelayMs() {
        return this.mmDelayMs;
    }

    public final void setMmDelayMs(long interval) {
        this.mmDelayMs = interval;
    }

    /**
     * Narrows the stored double to float; the default 1.0 converts exactly to 1.0f.
     */
    public final float getAccelScale() {
        return (float) this.accelScale;
    }

    public final float getGyroScale() {
        return (float) this.gyroScale;
    }

    public final float getMagScale() {
        return (float) this.magScale;
    }

    public final float getStepScale() {
        return (float) this.stepScale;
    }

    public final boolean isMmLite() {
        return this.mmLite;
    }

    public final void setMmLite(boolean mmLite) {
        this.mmLite = mmLite;
    }

    public final boolean isMmLongSocket() {
        return this.mmLongSocket;
    }

    public final void setMmLongSocket(boolean mmLongSocket) {
        this.mmLongSocket = mmLongSocket;
    }

    public final String getPdrAlgorithm() {
        return this.pdrAlgorithm;
    }

    /**
     * Stores any value, including null or empty. applyDefaults has no check for pdrAlgorithm, so a
     * cleared value stays cleared.
     */
    public final void setPdrAlgorithm(String pdrAlgorithm) {
        this.pdrAlgorithm = pdrAlgorithm;
    }

    public final int getMmRequestSwitch() {
        return mmRequestSwitch;
    }

    public final void setMmRequestSwitch(int mmRequestSwitch) {
        this.mmRequestSwitch = mmRequestSwitch;
    }

    public final long getMmFixTime() {
        return this.mmFixTime;
    }

    public final void setMmFixTime(long mmFixTime) {
        this.mmFixTime = mmFixTime;
    }

    public final int getVdrTmpCounter() {
        return this.vdrTmpCounter;
    }

    public final void setVdrTmpCounter(int vdrTmpCounter) {
        this.vdrTmpCounter = vdrTmpCounter;
    }

    public final void setVdrUpload(boolean vdrUpload) {
        this.vdrUpload = vdrUpload;
    }

    /**
     * Restores defaults for fields left unset or cleared. Most numeric checks treat only 0 as
     * unset, so negative values survive; locationIntervalMs and minDistance are the only ones also
     * reset when negative. pdrRate, pdrSensorType, pollIntervalMs, uploadIntervalMs, mmFixTime and
     * vdrTmpCounter are not checked at all.
     */
    public final void applyDefaults() {
        // Any exception is logged and ends the method. Checks after the failing one are skipped,
        // while fields already reset keep their new values.
        try {
            if (this.port == 0) {
                this.port = 8000;
            }
            if (TextUtils.isEmpty(this.protocol)) {
                this.protocol = "rest";
            }
            if (this.connectTimeout == 0) {
                this.connectTimeout = 3000;
            }
            if (this.readTimeout == 0) {
                this.readTimeout = 3000;
            }
            if (this.writeTimeout == 0) {
                this.writeTimeout = 5000;
            }
            if (TextUtils.isEmpty(this.httpMethod)) {
                this.httpMethod = "POST";
            }
            if (TextUtils.isEmpty(this.locationProvider)) {
                this.locationProvider = "gps";
            }
            // Worked example: -5 and 0 both become 1000 here, while a port of -1 above stays -1
            // because only 0 is tested there.
            if (this.locationIntervalMs <= 0) {
                this.locationIntervalMs = 1000;
            }
            if (this.minDistance <= 0) {
                this.minDistance = 1.0f;
            }
            if (TextUtils.isEmpty(this.algorithmVersion)) {
                this.algorithmVersion = "1.0.0";
            }
            if (TextUtils.isEmpty(this.mapVersion)) {
                this.mapVersion = "1.0.0";
            }
            if (TextUtils.isEmpty(this.serviceVersion)) {
                this.serviceVersion = "1.0.0";
            }
            if (this.vdrRate == 0) {
                this.vdrRate = 20;
            }
            if (this.vdrSensorType == 0) {
                this.vdrSensorType = 22;
            }
            if (TextUtils.isEmpty(this.vdrAlgorithm)) {
                this.vdrAlgorithm = "com.qx.wz.inertial.WZAlgorithmInertialVDR";
            }
            if (TextUtils.isEmpty(this.mapMatchAlgorithm)) {
                this.mapMatchAlgorithm = "com.qx.wz.algo_mapmatching.WZAlgorithmMapMatching";
            }
            if (TextUtils.isEmpty(this.dataServiceHelper)) {
                this.dataServiceHelper = "com.qx.wz.externals.WzDataServiceHelper";
            }
            if (this.mmDelayMs == 0) {
                this.mmDelayMs = 200;
            }
            // Only a null list gets the default providers, added in the order NMEA, DRIFT, VDR,
            // MAPMATCH. setAlgorithmTypes never stores an empty list, so that case does not reach
            // here through the setter.
            if (this.algorithmTypes == null) {
                // This is a new mutable ArrayList, so later adds made through getAlgorithmTypes
                // change this config.
                this.algorithmTypes = new ArrayList<>();
                this.algorithmTypes.add(ProviderType.NMEA.getValue());
                this.algorithmTypes.add(ProviderType.DRIFT.getValue());
                this.algorithmTypes.add(ProviderType.VDR.getValue());
                this.algorithmTypes.add(ProviderType.MAPMATCH.getValue());
            }
            if (TextUtils.isEmpty(this.algorithmRule)) {
                this.algorithmRule = "1:32;32:16,64;64:0";
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }
}
