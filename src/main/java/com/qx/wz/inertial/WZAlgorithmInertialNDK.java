/*
 * Loads the inertial native library once and wraps each native entry point in a public final
 * method that returns a code instead of throwing what it catches. On failure the int methods
 * return -1, while getPedestrainDeadReckoning and getVersion return null. On success the int
 * methods return the native result, or 1 when the native method is void. Every wrapper except
 * vdrParaConfig catches Throwable; vdrParaConfig catches Exception and logs it. setGpsParams is
 * the only wrapper that edits its arguments before forwarding them.
 */
package com.qx.wz.inertial;

import android.text.TextUtils;
import android.util.Log;

import com.qx.wz.location.model.SourceMarker;
import com.qx.wz.utils.log.WZULog;

public class WZAlgorithmInertialNDK implements SourceMarker {

    static {
        // A load failure is caught and logged rather than thrown, so the class still initialises
        // and the failure surfaces later as native calls throwing inside the wrappers.
        try {
            System.loadLibrary("inertial");
        } catch (Throwable ignore) {
            Log.e("QXLOG", "load inertial failed");
        }
    }

    private native int nativeInitSensors(int sensorMask, int sampleRate);

    private native void nativeInitInitialPosition(double latitude, double longitude, double altitude);

    private native void nativeSetGpsParams(int satellites, int validFlag, double latitude, double longitude, double altitude, double speed, double course, long fixTime, long systemTime, float accuracy, int driftFilter);

    private native int nativeAddSensorEvent(long timestamp, int sensorType, double xValue, double yValue, double zValue);

    private native PedestrainDeadReckoning nativeGetPedestrainDeadReckoning();

    private native void nativeStopINS();

    private native void nativeSetContext(int context);

    private native String nativeGetVersion();

    private native int nativeVdrParaConfig(String config);

    public static InertialPlaceholder getDefaultInstance() {
        return null;
    }
    /**
     * Returns the native result directly, so a caller gets -1 both when the call throws and when
     * the native code itself returns -1.
     */
    public final int initSensors(int sensorMask, int sampleRate) {
        try {
            return this.nativeInitSensors(sensorMask, sampleRate);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * The native call returns nothing, so 1 means only that it completed without throwing.
     */
    public final int initInitialPosition(double latitude, double longitude, double altitude) {
        try {
            this.nativeInitInitialPosition(latitude, longitude, altitude);
            return 1;
        } catch (Throwable e) {
            return -1;
        }

    }

    public final int setGpsParams(int satellites, int validFlag, double latitude, double longitude, double altitude, double speed, double course, long fixTime, long systemTime, float accuracy, int driftFilter) {
        try {
            // Any latitude or longitude within 0.5 of zero, in either hemisphere, downgrades a
            // nonzero validFlag to 0, and the coordinates are still forwarded. For example,
            // latitude 0.3 or -0.3 with validFlag 1 is sent with validFlag 0.
            if ((Math.abs(latitude) < 0.5D || Math.abs(longitude) < 0.5D) && validFlag != 0) {
                validFlag = 0;
            }

            this.nativeSetGpsParams(satellites, validFlag, latitude, longitude, altitude, speed, course, fixTime, systemTime, accuracy, driftFilter);
            return 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    public final int addSensorEvent(long timestamp, int sensorType, double xValue, double yValue, double zValue) {
        try {
            return this.nativeAddSensorEvent(timestamp, sensorType, xValue, yValue, zValue);
        } catch (Throwable e) {
            return -1;
        }
    }

    public final PedestrainDeadReckoning getPedestrainDeadReckoning() {
        try {
            return this.nativeGetPedestrainDeadReckoning();
        } catch (Throwable e) {
            return null;
        }
    }

    public final int stopINS() {
        try {
            // The log call runs only after the native stop returns, so a stop that throws leaves
            // no entry.
            this.nativeStopINS();
            WZULog.d2("stop INS");
            return 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    public final int setContext(int stage) {
        try {
            this.nativeSetContext(stage);
            return 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    public final String getVersion() {
        try {
            return this.nativeGetVersion();
        } catch (Throwable e) {
            return null;
        }
    }
    /**
     * 惯导性能 配置
     */
    public final int vdrParaConfig(String config) {
        try {
            // A null or empty config returns -1 without reaching native code.
            if (TextUtils.isEmpty(config)) return -1;
            int ret = this.nativeVdrParaConfig(config);
            WZULog.d("ret:" + ret);
            return ret;
        } catch (Exception e) {
            WZULog.e(e);
            return -1;
        }
    }

}
