/*
 * A bean that fastjson fills from the algInfoServerConfig object. ServerConfigTask reads every
 * field, so a field added here does nothing until it is copied there too. Number and boolean
 * fields absent from the JSON stay 0 or false, and string fields stay null.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Algorithm part of the served config: the rule, algorithm classes and their rates.
 */
public class AlgInfoServerConfig {
    /**
     * Segments separated by semicolons, each a default level, a colon and a comma-separated list
     * of levels. It is parsed into the algorithm types and also stored as the raw string.
     */
    private String algorithmRule;
    /**
     * Each class name is passed as text to its SdkConfig setter; for example, mmClass goes to
     * setMapMatchAlgorithm.
     */
    private String mmClass;
    private String pdrClass;
    private String vdrClass;
    /**
     * uploadClass is passed to setDataServiceHelper rather than to a setter named after it.
     */
    private String uploadClass;
    /**
     * Passed to setLocationProvider; the built-in config uses "gps".
     */
    private String provider;
    /**
     * Only two exact values are acted on, and only those are copied to WZConfig.diffQueryTime as
     * an int. Any other value, such as the built-in 200, is ignored.
     */
    private long diffQueryTime;
    /**
     * Passed to setLocationIntervalMs, so it is read as milliseconds; the built-in value is 1000.
     */
    private long locateIntervalTime;
    private long mmFixTime;
    /**
     * Narrowed to float for setMinDistance; the built-in config uses 1.
     */
    private double locateIntervalDistance;
    private int inertialType;
    /**
     * Passed to setMmDelayMs; the built-in value is 800.
     */
    private int mmDelay;
    /**
     * Copied unchanged to setMmRequestSwitch; the built-in value is 63.
     */
    private int mmRequestSwitch;
    /**
     * pdrRate goes to setPdrRate and vdrRate to setVdrRate; the built-in values are 50 and 20.
     */
    private int pdrRate;
    private int pdrSensor;
    private int vdrRate;
    /**
     * The JSON key must be spelled vdrSenSor, because fastjson finds the property through these
     * accessors. The value feeds setVdrSensorType.
     */
    private int vdrSenSor;
    private int vdrTmpCounter;
    private boolean mmLite;
    private boolean mmLongSocket;
    /**
     * The JSON key must be spelled nmeaReciever; the value feeds setNmeaReceiver.
     */
    private boolean nmeaReciever;
    private boolean vdrUpload;

    public AlgInfoServerConfig() {
    }

    public String getAlgorithmRule() {
        return algorithmRule;
    }

    public void setAlgorithmRule(String algorithmRule) {
        this.algorithmRule = algorithmRule;
    }

    public String getMmClass() {
        return mmClass;
    }

    public void setMmClass(String mmClass) {
        this.mmClass = mmClass;
    }

    public String getPdrClass() {
        return pdrClass;
    }

    public void setPdrClass(String pdrClass) {
        this.pdrClass = pdrClass;
    }

    public String getVdrClass() {
        return vdrClass;
    }

    public void setVdrClass(String vdrClass) {
        this.vdrClass = vdrClass;
    }

    public String getUploadClass() {
        return uploadClass;
    }

    public void setUploadClass(String uploadClass) {
        this.uploadClass = uploadClass;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getDiffQueryTime() {
        return diffQueryTime;
    }

    public void setDiffQueryTime(long diffQueryTime) {
        this.diffQueryTime = diffQueryTime;
    }

    public long getLocateIntervalTime() {
        return locateIntervalTime;
    }

    public void setLocateIntervalTime(long locateIntervalTime) {
        this.locateIntervalTime = locateIntervalTime;
    }

    public long getMmFixTime() {
        return mmFixTime;
    }

    public void setMmFixTime(long mmFixTime) {
        this.mmFixTime = mmFixTime;
    }

    public double getLocateIntervalDistance() {
        return locateIntervalDistance;
    }

    public void setLocateIntervalDistance(double locateIntervalDistance) {
        this.locateIntervalDistance = locateIntervalDistance;
    }

    public int getInertialType() {
        return inertialType;
    }

    public void setInertialType(int inertialType) {
        this.inertialType = inertialType;
    }

    public int getMmDelay() {
        return mmDelay;
    }

    public void setMmDelay(int mmDelay) {
        this.mmDelay = mmDelay;
    }

    public int getMmRequestSwitch() {
        return mmRequestSwitch;
    }

    public void setMmRequestSwitch(int mmRequestSwitch) {
        this.mmRequestSwitch = mmRequestSwitch;
    }

    public int getPdrRate() {
        return pdrRate;
    }

    public void setPdrRate(int pdrRate) {
        this.pdrRate = pdrRate;
    }

    public int getPdrSensor() {
        return pdrSensor;
    }

    public void setPdrSensor(int pdrSensor) {
        this.pdrSensor = pdrSensor;
    }

    public int getVdrRate() {
        return vdrRate;
    }

    public void setVdrRate(int vdrRate) {
        this.vdrRate = vdrRate;
    }

    public int getVdrSenSor() {
        return vdrSenSor;
    }

    public void setVdrSenSor(int vdrSenSor) {
        this.vdrSenSor = vdrSenSor;
    }

    public int getVdrTmpCounter() {
        return vdrTmpCounter;
    }

    public void setVdrTmpCounter(int vdrTmpCounter) {
        this.vdrTmpCounter = vdrTmpCounter;
    }

    public boolean isMmLite() {
        return mmLite;
    }

    public void setMmLite(boolean mmLite) {
        this.mmLite = mmLite;
    }

    public boolean isMmLongSocket() {
        return mmLongSocket;
    }

    public void setMmLongSocket(boolean mmLongSocket) {
        this.mmLongSocket = mmLongSocket;
    }

    public boolean isNmeaReciever() {
        return nmeaReciever;
    }

    public void setNmeaReciever(boolean nmeaReciever) {
        this.nmeaReciever = nmeaReciever;
    }

    public boolean isVdrUpload() {
        return vdrUpload;
    }

    public void setVdrUpload(boolean vdrUpload) {
        this.vdrUpload = vdrUpload;
    }
}
