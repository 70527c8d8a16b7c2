/*
 * Stand-in for the vendor's native inertial library "inertial", the engine behind
 * com.qx.wz.inertial.WZAlgorithmInertialNDK. Not the vendor's algorithm: a plain dead reckoning
 * written from the Java callers. It anchors on the last valid GPS fix, counts steps from the
 * accelerometer's magnitude, takes the heading from the magnetometer (PDR) or keeps to GPS and
 * turns with the gyroscope (VDR), advances the position, answers 8 when a result is ready and
 * builds PedestrainDeadReckoning through its constructor. One engine state per process.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define RESULT_READY 8
#define EARTH_RADIUS 6371000.0
#define STEP_LENGTH 0.7
#define STEP_HIGH 10.8
#define STEP_LOW 9.5
#define STEP_MIN_CALLS 12
#define IDLE_OUTPUT_CALLS 50
#define GNSS_FRESH_MS 1500
#define POS_DEAD_RECKONED 6
#define POS_GNSS_AIDED 7

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* mode and rate outlive stopINS: the Java side sets them once per engine */
static int mode;          /* 0 PDR, 1 VDR */
static int rate = 50;     /* samples per second of one channel */

static struct {
    int anchored;
    double lat, lon, alt;
    double heading;       /* degrees 0..360 */
    int steps;
    double distance;      /* metres moved since the engine started */
    double ax, ay, az;    /* last accelerometer reading */
    int armed;            /* |a| was below STEP_LOW since the last step */
    int callsSinceStep;
    int callsSinceOutput;
    double distanceAtOutput;
    int stepPending;
    int fixPending;
    int gnssAided;        /* VDR: last output sits on a fresh fix */
    float gpsSpeed;
    double gpsCourse;
    long long gpsSystemTime;
    int gpsValid;
    long long lastTs;
} st;

static double norm360(double deg) {
    deg = fmod(deg, 360.0);
    return deg < 0 ? deg + 360.0 : deg + 0.0;
}

static void advance(double metres) {
    double h = st.heading * M_PI / 180.0;
    double latRad = st.lat * M_PI / 180.0;
    st.lat += metres * cos(h) / EARTH_RADIUS * 180.0 / M_PI;
    st.lon += metres * sin(h) / (EARTH_RADIUS * cos(latRad)) * 180.0 / M_PI;
    st.distance += metres;
}

/* azimuth as SensorManager.getRotationMatrix + getOrientation give it */
static int azimuth(double ex, double ey, double ez, double *out) {
    double ax = st.ax, ay = st.ay, az = st.az;
    double hx = ey * az - ez * ay, hy = ez * ax - ex * az, hz = ex * ay - ey * ax;
    double normH = sqrt(hx * hx + hy * hy + hz * hz);
    double normA = sqrt(ax * ax + ay * ay + az * az);
    if (normH < 0.1 || normA <= 0) {
        return 0;
    }
    hx /= normH; hy /= normH; hz /= normH;
    ax /= normA; ay /= normA; az /= normA;
    double my = az * hx - ax * hz;
    *out = norm360(atan2(hy, my) * 180.0 / M_PI);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeInitSensors
        (JNIEnv *env, jobject obj, jint sensorMask, jint sampleRate) {
    pthread_mutex_lock(&lock);
    if (sampleRate > 0) {
        rate = sampleRate;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeInitInitialPosition
        (JNIEnv *env, jobject obj, jdouble lat, jdouble lon, jdouble alt) {
    pthread_mutex_lock(&lock);
    st.lat = lat;
    st.lon = lon;
    st.alt = alt;
    st.anchored = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeSetGpsParams
        (JNIEnv *env, jobject obj, jint satellites, jint valid, jdouble lat, jdouble lon, jdouble alt,
         jdouble speed, jdouble course, jlong fixTime, jlong systemTime, jfloat accuracy, jint drift) {
    pthread_mutex_lock(&lock);
    if (valid != 0) {
        st.lat = lat;
        st.lon = lon;
        st.alt = alt;
        st.gpsSpeed = (float) speed;
        st.gpsCourse = norm360(course);
        st.gpsSystemTime = systemTime;
        st.gpsValid = 1;
        st.anchored = 1;
        st.fixPending = 1;
        if (mode == 1 && speed > 0) {
            st.heading = st.gpsCourse;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeAddSensorEvent
        (JNIEnv *env, jobject obj, jlong ts, jint channel, jdouble x, jdouble y, jdouble z) {
    int ret = 0;
    pthread_mutex_lock(&lock);
    st.lastTs = ts;
    if (mode == 0) {
        if (channel == 0) {
            double a = sqrt(x * x + y * y + z * z);
            st.ax = x; st.ay = y; st.az = z;
            st.callsSinceStep++;
            if (a < STEP_LOW) {
                st.armed = 1;
            } else if (a > STEP_HIGH && st.armed && st.callsSinceStep >= STEP_MIN_CALLS) {
                st.armed = 0;
                st.callsSinceStep = 0;
                st.steps++;
                advance(STEP_LENGTH);
                st.stepPending = 1;
            }
        } else if (channel == 1) {
            double h;
            if (x == 0 && y == 0 && z == 0) {
                if (st.gpsValid) {
                    st.heading = st.gpsCourse;
                }
            } else if (azimuth(x, y, z, &h)) {
                st.heading = h;
            }
        }
    } else {
        if (channel == 1) {
            st.heading = norm360(st.heading - z / rate * 180.0 / M_PI);
        } else if (channel == 0 && st.anchored) {
            long long age = ts - st.gpsSystemTime;
            if (st.gpsValid && age > -GNSS_FRESH_MS && age < GNSS_FRESH_MS) {
                st.gnssAided = 1;
            } else {
                st.gnssAided = 0;
                advance(st.gpsSpeed / (double) rate);
            }
        }
    }
    if (channel == 0) {
        st.callsSinceOutput++;
        if (st.anchored && (st.stepPending || st.fixPending || st.callsSinceOutput >= IDLE_OUTPUT_CALLS)) {
            ret = RESULT_READY;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jobject JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeGetPedestrainDeadReckoning
        (JNIEnv *env, jobject obj) {
    char debug[160];
    double lat, lon, alt, heading, distance, speed;
    int steps, posFlag, context;
    jlong ts;

    pthread_mutex_lock(&lock);
    if (!st.anchored) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    if (mode == 1 && st.gnssAided) {
        speed = st.gpsSpeed;
        posFlag = POS_GNSS_AIDED;
    } else {
        double seconds = st.callsSinceOutput / (double) rate;
        speed = seconds > 0 ? (st.distance - st.distanceAtOutput) / seconds : 0;
        posFlag = POS_DEAD_RECKONED;
    }
    lat = st.lat; lon = st.lon; alt = st.alt;
    heading = st.heading;
    distance = st.distance;
    steps = st.steps;
    ts = st.lastTs;
    context = mode;
    st.distanceAtOutput = st.distance;
    st.callsSinceOutput = 0;
    st.stepPending = 0;
    st.fixPending = 0;
    if (context == 1) {
        snprintf(debug, sizeof(debug), "ACC:0,Decel:0,SharpTurn:0,SharpSwitch:0,OverSpeed:0");
    } else {
        snprintf(debug, sizeof(debug), "steps:%d", steps);
    }
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->FindClass(env, "com/qx/wz/inertial/PedestrainDeadReckoning");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(DIDDDDIIDDIJIIIIIFFFIIIDIIIIIIIIIIIIIIIIDDDDDDDDDDDDIIIIDDLjava/lang/String;Ljava/lang/String;)V");
    if (ctor == NULL) {
        return NULL;
    }
    double h = heading * M_PI / 180.0;
    jstring jdebug = (*env)->NewStringUTF(env, debug);
    jstring jmessage = (*env)->NewStringUTF(env, "");
    return (*env)->NewObject(env, cls, ctor,
            (jdouble) STEP_LENGTH, (jint) steps, (jdouble) lat, (jdouble) lon, (jdouble) alt, (jdouble) heading,
            (jint) 0, (jint) 0, (jdouble) distance, (jdouble) speed, (jint) RESULT_READY, ts,
            (jint) 0, (jint) 0, (jint) 0, (jint) steps, (jint) 0,
            (jfloat) heading, (jfloat) 0, (jfloat) 0, (jint) 0, (jint) context, (jint) 0, (jdouble) distance,
            (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0,
            (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jint) 0,
            (jint) posFlag, (jdouble) (speed * cos(h)), (jdouble) (speed * sin(h)), (jdouble) 0,
            (jdouble) 0, (jdouble) 0, (jdouble) 0, (jdouble) 0, (jdouble) 0, (jdouble) 0,
            (jdouble) 0, (jdouble) 0, (jdouble) 0,
            (jint) 0, (jint) 0, (jint) 0, (jint) 0, (jdouble) 5, (jdouble) 1,
            jdebug, jmessage);
}

JNIEXPORT void JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeStopINS
        (JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    memset(&st, 0, sizeof(st));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeSetContext
        (JNIEnv *env, jobject obj, jint context) {
    pthread_mutex_lock(&lock);
    mode = context == 1 ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeGetVersion
        (JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, "stub-1.0");
}

JNIEXPORT jint JNICALL Java_com_qx_wz_inertial_WZAlgorithmInertialNDK_nativeVdrParaConfig
        (JNIEnv *env, jobject obj, jstring config) {
    if (config == NULL || (*env)->GetStringLength(env, config) == 0) {
        return -1;
    }
    return 0;
}
