/*
 * Holds one snapshot of positioning and inertial output as a plain value object: position and
 * heading, step and stride values, status and per-quantity error codes, velocity, attitude and
 * bias components, flags and two text fields. WZAlgorithmInertialNDK.getPedestrainDeadReckoning
 * returns objects of this type from its native call, or null when that call throws. The
 * constructor sets all sixty fields once. Afterwards only message, horposstd and horvelstd can
 * change, through their setters. Nothing is computed: getters return stored values unchanged and
 * toString prints every field.
 */
package com.qx.wz.inertial;

public class PedestrainDeadReckoning {
    /**
     * stepLen (double) and stepCnt sit beside the separately stored strideLength (int) and
     * stepCount, and the class keeps no link between the pairs, so each getter returns only the
     * value passed for its own parameter.
     */
    private double stepLen;
    private int stepCnt;
    private double latitude;
    private double longitude;
    private double altitude;
    private double heading;
    private int hContext;
    private int vContext;
    private double distance;
    private double speed;
    private int result;
    private long timeStamp;
    /**
     * The delta fields are ints while latitude, longitude and altitude are doubles; nothing here
     * converts or checks one against the other.
     */
    private int deltaLat;
    private int deltaLong;
    private int deltaAlt;
    private int stepCount;
    private int strideLength;
    /**
     * walkingAngle, pitch and roll are the only float fields, and toString prints them in float
     * form, so 1.1f appears as 1.1 rather than as a widened double value.
     */
    private float walkingAngle;
    private float pitch;
    private float roll;
    private int floor;
    private int context;
    private int bodyPosition;
    private double totalDistance;
    private int accelStatus;
    private int compassStatus;
    private int fit;

    /**
     * Each status and error int is stored independently of the value it is named after; no range
     * and no consistency with the matching field is enforced.
     */
    private int gyroStatus;
    private int headingError;
    private int pitchError;
    private int rollError;
    private int deltaLatError;
    private int deltaLongError;
    private int deltaAltError;
    private int stepCountError;
    private int strideLengthError;
    private int walkingAngleError;
    private int totalDistanceError;
    private int speedError;

    private int posFlag;

    /**
     * Either text field may hold null, in which case toString prints debug='null' or
     * message='null'.
     */
    private String debug;

    /**
     * Each vector is kept as three separate doubles: N, E, D for velocity and X, Y, Z for attitude
     * and both biases, exactly as the constructor receives them.
     */
    private double VelocityN;
    private double VelocityE;
    private double VelocityD;
    private double AttitudeX;
    private double AttitudeY;
    private double AttitudeZ;
    private double GyroBiasX;
    private double GyroBiasY;
    private double GyroBiasZ;
    private double AccBiasX;
    private double AccBiasY;
    private double AccBiasZ;

    private String message;


    /**
     * These four flags are plain ints, and no allowed set of values is checked here.
     */
    private int zuptFlag;
    private int rampFlag;
    private int vdrPosFlag;
    private int ErrFlag;

    /**
     * horposstd and horvelstd, along with message, are the only fields with setters, so they are
     * the only values that can differ from what the constructor received.
     */
    private double horposstd;
    private double horvelstd;

    /**
     * Takes all 60 values positionally and copies each into the field of the same name with no
     * validation, so NaN, negatives and null strings are kept as given. Many neighbouring
     * parameters share a type, such as the ints from deltaLat to strideLength or from gyroStatus
     * to posFlag. Swapping two of them still compiles but silently swaps the stored values, so a
     * caller must match this exact order.
     */
    public PedestrainDeadReckoning(double stepLen, int stepCnt, double latitude, double longitude, double altitude, double heading, int hContext, int vContext, double distance, double speed, int result, long timeStamp, int deltaLat, int deltaLong, int deltaAlt, int stepCount, int strideLength, float walkingAngle, float pitch, float roll, int floor, int context, int bodyPosition, double totalDistance, int accelStatus, int compassStatus, int fit, int gyroStatus, int headingError, int pitchError, int rollError, int deltaLatError, int deltaLongError,int deltaAltError, int stepCountError, int strideLengthError, int walkingAngleError, int totalDistanceError,int speedError,
                                   int posFlag,double VelocityN,double VelocityE,double VelocityD,double AttitudeX,double AttitudeY,double AttitudeZ,double GyroBiasX,double GyroBiasY,double GyroBiasZ,double AccBiasX,double AccBiasY,double AccBiasZ,
                                   int zuptFlag,int rampFlag,int vdrPosFlag,int ErrFlag,double horposstd,double horvelstd,
                                   String debug,String message
    ) {
        // Assignment order differs from parameter order, but no assignment reads another field, so
        // the order has no effect.
        this.VelocityN = VelocityN;
        this.VelocityE = VelocityE;
        this.VelocityD = VelocityD;
        this.AttitudeX = AttitudeX;
        this.AttitudeY = AttitudeY;
        this.AttitudeZ = AttitudeZ;
        this.GyroBiasX = GyroBiasX;
        this.GyroBiasY = GyroBiasY;
        this.GyroBiasZ = GyroBiasZ;
        this.AccBiasX = AccBiasX;
        this.AccBiasY = AccBiasY;
        this.AccBiasZ = AccBiasZ;

        this.stepLen = stepLen;
        this.stepCnt = stepCnt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.heading = heading;
        this.hContext = hContext;
        this.vContext = vContext;
        this.distance = distance;
        this.speed = speed;
        this.result = result;
        this.timeStamp = timeStamp;
        this.deltaLat = deltaLat;
        this.deltaLong = deltaLong;
        this.deltaAlt = deltaAlt;
        this.stepCount = stepCount;
        this.strideLength = strideLength;
        this.walkingAngle = walkingAngle;
        this.pitch = pitch;
        this.roll = roll;
        this.floor = floor;
        this.context = context;
        this.bodyPosition = bodyPosition;
        this.totalDistance = totalDistance;
        this.accelStatus = accelStatus;
        this.compassStatus = compassStatus;
        this.fit = fit;
        this.gyroStatus = gyroStatus;
        this.headingError = headingError;
        this.pitchError = pitchError;
        this.rollError = rollError;
        this.deltaLatError = deltaLatError;
        this.deltaLongError = deltaLongError;
        this.deltaAltError = deltaAltError;
        this.stepCountError = stepCountError;
        this.strideLengthError = strideLengthError;
        this.walkingAngleError = walkingAngleError;
        this.totalDistanceError = totalDistanceError;
        this.speedError = speedError;
        this.posFlag = posFlag;

        // The strings are stored as the references passed in, and null is accepted.
        this.debug=debug;
        this.message=message;

        this.zuptFlag=zuptFlag;
        this.rampFlag=rampFlag;
        this.vdrPosFlag=vdrPosFlag;
        this.ErrFlag=ErrFlag;
        this.horposstd=horposstd;
        this.horvelstd=horvelstd;
    }

    public double getStepLen() {
        return stepLen;
    }

    public int getStepCnt() {
        return stepCnt;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getHeading() {
        return heading;
    }

    /**
     * The name keeps the field's lowercase h after get, and getvContext follows the same pattern.
     */
    public int gethContext() {
        return hContext;
    }

    public int getvContext() {
        return vContext;
    }

    public double getDistance() {
        return distance;
    }

    public double getSpeed() {
        return speed;
    }

    public int getResult() {
        return result;
    }

    /**
     * timeStamp is the only long field and is returned unchanged; no unit is applied here.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public int getDeltaLat() {
        return deltaLat;
    }

    public int getDeltaLong() {
        return deltaLong;
    }

    public int getDeltaAlt() {
        return deltaAlt;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getStrideLength() {
        return strideLength;
    }

    /**
     * Returns the float as stored; assigning it to a double widens it, so 1.1f becomes about
     * 1.100000023841858.
     */
    public float getWalkingAngle() {
        return walkingAngle;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public int getFloor() {
        return floor;
    }

    public int getContext() {
        return context;
    }

    public int getBodyPosition() {
        return bodyPosition;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public int getAccelStatus() {
        return accelStatus;
    }

    public int getCompassStatus() {
        return compassStatus;
    }

    public int getFit() {
        return fit;
    }

    public int getGyroStatus() {
        return gyroStatus;
    }

    public int getHeadingError() {
        return headingError;
    }

    public int getPitchError() {
        return pitchError;
    }

    public int getRollError() {
        return rollError;
    }

    public int getDeltaLatError() {
        return deltaLatError;
    }

    public int getDeltaLongError() {
        return deltaLongError;
    }

    public int getDeltaAltError() {
        return deltaAltError;
    }

    public int getStepCountError() {
        return stepCountError;
    }

    public int getStrideLengthError() {
        return strideLengthError;
    }

    public int getWalkingAngleError() {
        return walkingAngleError;
    }

    public int getTotalDistanceError() {
        return totalDistanceError;
    }

    public int getSpeedError() {
        return speedError;
    }

    public int getPosFlag() {
        return posFlag;
    }

    /**
     * Returns null when the constructor received null.
     */
    public String getDebug(){
        return debug;
    }

    public double getVelocityN() {
        return VelocityN;
    }

    public double getVelocityE() {
        return VelocityE;
    }

    public double getVelocityD() {
        return VelocityD;
    }

    public double getAttitudeX() {
        return AttitudeX;
    }

    public double getAttitudeY() {
        return AttitudeY;
    }

    public double getAttitudeZ() {
        return AttitudeZ;
    }

    public double getGyroBiasX() {
        return GyroBiasX;
    }

    public double getGyroBiasY() {
        return GyroBiasY;
    }

    public double getGyroBiasZ() {
        return GyroBiasZ;
    }

    public double getAccBiasX() {
        return AccBiasX;
    }

    public double getAccBiasY() {
        return AccBiasY;
    }

    public double getAccBiasZ() {
        return AccBiasZ;
    }

    /**
     * message can be replaced after construction, and toString reads the current value, so a later
     * setMessage shows up in the next string.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getZuptFlag() {
        return zuptFlag;
    }

    public int getRampFlag() {
        return rampFlag;
    }

    public int getVdrPosFlag() {
        return vdrPosFlag;
    }

    public int getErrFlag() {
        return ErrFlag;
    }

    public double getHorposstd() {
        return horposstd;
    }

    /**
     * Overwrites the constructor value with no check, and getHorposstd and toString return the new
     * value from then on.
     */
    public void setHorposstd(double horposstd) {
        this.horposstd = horposstd;
    }

    public double getHorvelstd() {
        return horvelstd;
    }

    /**
     * Works like setHorposstd, for horvelstd.
     */
    public void setHorvelstd(double horvelstd) {
        this.horvelstd = horvelstd;
    }

    /**
     * Builds the text in one concatenation that lists all 60 fields as name=value pairs in a fixed
     * order, with debug placed before the vector fields and message before the flags. The two
     * strings are wrapped in single quotes and the whole is enclosed in
     * PedestrainDeadReckoning{...}, so a message of hi appears as message='hi'.
     */
    @Override
    public String toString() {
        return "PedestrainDeadReckoning{" +
                "stepLen=" + stepLen +
                ", stepCnt=" + stepCnt +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", heading=" + heading +
                ", hContext=" + hContext +
                ", vContext=" + vContext +
                ", distance=" + distance +
                ", speed=" + speed +
                ", result=" + result +
                ", timeStamp=" + timeStamp +
                ", deltaLat=" + deltaLat +
                ", deltaLong=" + deltaLong +
                ", deltaAlt=" + deltaAlt +
                ", stepCount=" + stepCount +
                ", strideLength=" + strideLength +
                ", walkingAngle=" + walkingAngle +
                ", pitch=" + pitch +
                ", roll=" + roll +
                ", floor=" + floor +
                ", context=" + context +
                ", bodyPosition=" + bodyPosition +
                ", totalDistance=" + totalDistance +
                ", accelStatus=" + accelStatus +
                ", compassStatus=" + compassStatus +
                ", fit=" + fit +
                ", gyroStatus=" + gyroStatus +
                ", headingError=" + headingError +
                ", pitchError=" + pitchError +
                ", rollError=" + rollError +
                ", deltaLatError=" + deltaLatError +
                ", deltaLongError=" + deltaLongError +
                ", deltaAltError=" + deltaAltError +
                ", stepCountError=" + stepCountError +
                ", strideLengthError=" + strideLengthError +
                ", walkingAngleError=" + walkingAngleError +
                ", totalDistanceError=" + totalDistanceError +
                ", speedError=" + speedError +
                ", posFlag=" + posFlag +
                ", debug='" + debug + '\'' +

                ", VelocityN=" + VelocityN +
                ", VelocityE=" + VelocityE +
                ", VelocityD=" + VelocityD +
                ", AttitudeX=" + AttitudeX +
                ", AttitudeY=" + AttitudeY +
                ", AttitudeZ=" + AttitudeZ +
                ", GyroBiasX=" + GyroBiasX +
                ", GyroBiasY=" + GyroBiasY +
                ", GyroBiasZ=" + GyroBiasZ +
                ", AccBiasX=" + AccBiasX +
                ", AccBiasY=" + AccBiasY +
                ", AccBiasZ=" + AccBiasZ +
                ", message='" + message + '\'' +

                ", zuptFlag=" + zuptFlag +
                ", rampFlag=" + rampFlag +
                ", vdrPosFlag=" + vdrPosFlag +
                ", ErrFlag=" + ErrFlag +
                ", horposstd=" + horposstd +
                ", horvelstd=" + horvelstd +
                '}';
    }
}
