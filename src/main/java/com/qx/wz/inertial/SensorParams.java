/*
 * Holds one sample of sensor readings for building a $GPIMU line. appendImu in NmeaFormatter reads
 * the time, the three gyro, accelerometer and magnetic axes, and orientation W through the
 * getters. The other fields have no accessors, so they change only through reset and are shown
 * only by toString. A caller can fill one instance, pass it on, and call reset before filling it
 * for the next sample.
 */
package com.qx.wz.inertial;

/*
 * 傳感器數據, 用於生成$GPIMU語句
 * time -- 時間戳
 * acce? -- 加速
 * magn? -- 地磁
 * gyro? -- 陀螺儀
 * orientation? -- 旋轉向量
 */
public final class SensorParams {

    // time data
    private long time;
    // accelerometer data
    private double acceX;
    private double acceY;
    private double acceZ;
    /**
     * Like magnTime, gyroTime and orientationTime, this field is written only by reset and read
     * only by toString.
     */
    private long acceTime;
    // magnetic data
    private double magnX;
    private double magnY;
    private double magnZ;
    private long magnTime;
    // gyro data
    private double gyroX;
    private double gyroY;
    private double gyroZ;
    private long gyroTime;
    // orientation rotation data
    private double orientationX;
    /**
     * orientationX to orientationZ have no getters or setters; only orientationW reaches the
     * $GPIMU line.
     */
    private double orientationY;
    private double orientationZ;
    private double orientationW;
    private long orientationTime;

    /**
     * Emitted as the first data field of $GPIMU, right after the tag.
     */
    public final long getTime() {
        return time;
    }

    public final void setTime( long time) {
        this.time = time;
    }

    public final double getAcceX() {
        return acceX;
    }

    public final void setAcceX( double acceX) {
        this.acceX = acceX;
    }

    public final double getAcceY() {
        return acceY;
    }

    public final void setAcceY( double acceY) {
        this.acceY = acceY;
    }

    public final double getAcceZ() {
        return acceZ;
    }

    public final void setAcceZ( double acceZ) {
        this.acceZ = acceZ;
    }

    /**
     * The magnetic axes follow a literal 0 in the $GPIMU line, after the accelerometer axes.
     */
    public final double getMagnX() {
        return magnX;
    }

    public final void setMagnX( double magnX) {
        this.magnX = magnX;
    }

    public final double getMagnY() {
        return magnY;
    }

    public final void setMagnY( double magnY) {
        this.magnY = magnY;
    }

    public final double getMagnZ() {
        return magnZ;
    }

    public final void setMagnZ( double magnZ) {
        this.magnZ = magnZ;
    }

    /**
     * appendImu writes the gyro axes before the accelerometer axes, although they are declared
     * after them here.
     */
    public final double getGyroX() {
        return gyroX;
    }

    public final void setGyroX( double gyroX) {
        this.gyroX = gyroX;
    }

    public final double getGyroY() {
        return gyroY;
    }

    public final void setGyroY( double gyroY) {
        this.gyroY = gyroY;
    }

    public final double getGyroZ() {
        return gyroZ;
    }

    public final void setGyroZ( double gyroZ) {
        this.gyroZ = gyroZ;
    }

    /**
     * The only orientation component with accessors; appendImu writes it after the magnetic axes
     * and before a trailing 0.
     */
    public final double getOrientationW() {
        return orientationW;
    }

    public final void setOrientationW( double orientationW) {
        this.orientationW = orientationW;
    }

    /**
     * Zeroes every field, including the per-sensor times. Any axis not set again before the next
     * appendImu is emitted as 0.0, and the time as 0.
     */
    public final void reset() {
        time = 0;
        acceX = 0;
        acceY = 0;
        acceZ = 0;
        acceTime = 0;
        magnX = 0;
        magnY = 0;
        magnZ = 0;
        magnTime = 0;
        gyroX = 0;
        gyroY = 0;
        gyroZ = 0;
        gyroTime = 0;
        orientationX = 0;
        orientationY = 0;
        orientationZ = 0;
        orientationW = 0;
        orientationTime = 0;
    }

    @Override
    public final String toString() {
        // Includes the per-sensor time fields and orientation X to Z, which no other method here
        // exposes.
        return "SensorParams{" +
                "time=" + time +
                ", acceX=" + acceX +
                ", acceY=" + acceY +
                ", acceZ=" + acceZ +
                ", acceTime=" + acceTime +
                ", magnX=" + magnX +
                ", magnY=" + magnY +
                ", magnZ=" + magnZ +
                ", magnTime=" + magnTime +
                ", gyroX=" + gyroX +
                ", gyroY=" + gyroY +
                ", gyroZ=" + gyroZ +
                ", gyroTime=" + gyroTime +
                ", orientationX=" + orientationX +
                ", orientationY=" + orientationY +
                ", orientationZ=" + orientationZ +
                ", orientationTime=" + orientationTime +
                '}';
    }
}
