/*
 * Holds one reported position sample as a mutable bean. Its fields cover identity (accessKey, did,
 * tid), timing (updateTime, collectTime), position and motion (lat, lon, altitude, speed, head),
 * fix-quality counters and flags, and the free-form positionSource, accuracy and extras strings.
 * It is built either field by field through the no-argument constructor and the setters, or all at
 * once through the 24-argument constructor. Accessors use short names that differ from the field
 * names, such as getAk for accessKey and getCn40 for signalToNoise, and toString prints those same
 * short names. Nothing is validated, so any value, including a null string, is stored as given.
 */
package com.qx.wz.pop.rpc.dto;

public class Waypoint {
    private String accessKey;
    private String did;
    private long tid;
    private long updateTime;
    private double lat;
    private double lon;
    private double altitude;
    private double speed;
    private double head;
    private long collectTime;

    private int fixStatus;
    private int satellitesInUse;
    private int beidouInUse;
    private int signalToNoise;
    private double horizontalDop;
    private int differentialAge;
    private String qualityFlag;
    private String errorFlag;
    private int gpsCount;
    private int indoorConfidence;
    private int lockCount;

    private String positionSource;
    private String accuracy;
    private String extras;

    /**
     * Leaves every field at its Java default, 0 for numbers and null for strings, so a caller or a
     * bean-style mapper must fill it through the setters.
     */
    public Waypoint() {
    }

    /**
     * Arguments are taken purely by position, in field declaration order. Neighbours of the same
     * type, such as lat and lon or speed and head, still compile when swapped, so a call site that
     * mixes them up stores wrong data without any error.
     */
    public Waypoint(String accessKey, String did, long tid, long updateTime, double lat, double lon, double altitude, double speed, double head, long collectTime, int fixStatus, int satellitesInUse, int beidouInUse, int signalToNoise, double horizontalDop, int differentialAge, String qualityFlag, String errorFlag, int gpsCount, int indoorConfidence, int lockCount, String positionSource, String accuracy, String extras) {
        this.accessKey = accessKey;
        this.did = did;
        this.tid = tid;
        this.updateTime = updateTime;
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
        this.speed = speed;
        this.head = head;
        this.collectTime = collectTime;
        this.fixStatus = fixStatus;
        this.satellitesInUse = satellitesInUse;
        this.beidouInUse = beidouInUse;
        this.signalToNoise = signalToNoise;
        this.horizontalDop = horizontalDop;
        this.differentialAge = differentialAge;
        this.qualityFlag = qualityFlag;
        this.errorFlag = errorFlag;
        this.gpsCount = gpsCount;
        this.indoorConfidence = indoorConfidence;
        this.lockCount = lockCount;
        this.positionSource = positionSource;
        this.accuracy = accuracy;
        this.extras = extras;
    }

    /**
     * Accessor names define the bean property name, so this pair exposes accessKey as property ak.
     * A tool that maps beans through their accessors sees ak rather than accessKey, and renaming
     * the method changes that name.
     */
    public String getAk() {
        return accessKey;
    }

    public void setAk(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    /**
     * Returns updateTime. getCt below returns collectTime, a separate value that this class never
     * derives from or compares with updateTime.
     */
    public long getUt() {
        return updateTime;
    }

    public void setUt(long updateTime) {
        this.updateTime = updateTime;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAl() {
        return altitude;
    }

    public void setAl(double altitude) {
        this.altitude = altitude;
    }

    public double getSp() {
        return speed;
    }

    public void setSp(double speed) {
        this.speed = speed;
    }

    public double getHead() {
        return head;
    }

    public void setHead(double head) {
        this.head = head;
    }

    public long getCt() {
        return collectTime;
    }

    public void setCt(long collectTime) {
        this.collectTime = collectTime;
    }

    public int getFs() {
        return fixStatus;
    }

    public void setFs(int fixStatus) {
        this.fixStatus = fixStatus;
    }

    public int getSiu() {
        return satellitesInUse;
    }

    public void setSiu(int satellitesInUse) {
        this.satellitesInUse = satellitesInUse;
    }

    public int getBiu() {
        return beidouInUse;
    }

    public void setBiu(int beidouInUse) {
        this.beidouInUse = beidouInUse;
    }

    /**
     * Exposes signalToNoise under the name cn40, matching the cn40 key used in toString.
     */
    public int getCn40() {
        return signalToNoise;
    }

    public void setCn40(int signalToNoise) {
        this.signalToNoise = signalToNoise;
    }

    public double getHd() {
        return horizontalDop;
    }

    public void setHd(double horizontalDop) {
        this.horizontalDop = horizontalDop;
    }

    public int getDa() {
        return differentialAge;
    }

    public void setDa(int differentialAge) {
        this.differentialAge = differentialAge;
    }

    public String getQf() {
        return qualityFlag;
    }

    public void setQf(String qualityFlag) {
        this.qualityFlag = qualityFlag;
    }

    public String getEf() {
        return errorFlag;
    }

    public void setEf(String errorFlag) {
        this.errorFlag = errorFlag;
    }

    public int getGc() {
        return gpsCount;
    }

    public void setGc(int gpsCount) {
        this.gpsCount = gpsCount;
    }

    public int getIc() {
        return indoorConfidence;
    }

    public void setIc(int indoorConfidence) {
        this.indoorConfidence = indoorConfidence;
    }

    public int getLc() {
        return lockCount;
    }

    public void setLc(int lockCount) {
        this.lockCount = lockCount;
    }

    public String getPs() {
        return positionSource;
    }

    public void setPs(String positionSource) {
        this.positionSource = positionSource;
    }

    /**
     * accuracy is kept as a String rather than a number, so callers must parse it themselves, and
     * null is allowed.
     */
    public String getAcu() {
        return accuracy;
    }

    public void setAcu(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not. A null string appends as
        // the text null, so a null accessKey prints ak='null', which looks the same as the literal
        // string null.
        final StringBuilder sb = new StringBuilder("Waypoint{");
        sb.append("ak='").append(accessKey).append('\'');
        sb.append(", did='").append(did).append('\'');
        sb.append(", tid=").append(tid);
        sb.append(", ut=").append(updateTime);
        sb.append(", lat=").append(lat);
        sb.append(", lon=").append(lon);
        sb.append(", al=").append(altitude);
        sb.append(", sp=").append(speed);
        sb.append(", head=").append(head);
        sb.append(", ct=").append(collectTime);
        sb.append(", fs=").append(fixStatus);
        sb.append(", siu=").append(satellitesInUse);
        sb.append(", biu=").append(beidouInUse);
        sb.append(", cn40=").append(signalToNoise);
        sb.append(", hd=").append(horizontalDop);
        sb.append(", da=").append(differentialAge);
        sb.append(", qf='").append(qualityFlag).append('\'');
        sb.append(", ef='").append(errorFlag).append('\'');
        sb.append(", gc=").append(gpsCount);
        sb.append(", ic=").append(indoorConfidence);
        sb.append(", lc=").append(lockCount);
        sb.append(", ps='").append(positionSource).append('\'');
        sb.append(", acu='").append(accuracy).append('\'');
        sb.append(", extras='").append(extras).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
