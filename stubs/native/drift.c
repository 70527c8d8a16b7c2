/*
 * Stand-in for the vendor's native drift library "drift" (com.qx.wz.drift.WZAlgorithmDrift
 * .driftNmea). Not the vendor's algorithm: it checks each fix against its own signal figures and
 * the fixes before it and returns a bit set of warnings (0 = no drift), or -1 on bad input.
 *   1 mean GP SNR below 25 dB-Hz      2 HDOP above 2.5
 *   4 accuracy worse than 30 m        8 fewer than 5 satellites
 *  16 jump from the previous fix faster than 100 m/s
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define EARTH_RADIUS 6371000.0
#define MAX_SPEED 100.0

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the previous fix */
static int havePrevious;
static double prevLat, prevLon, prevSeconds;

/* NMEA (d)ddmm.mmmm to degrees */
static double nmea_degrees(double raw) {
    double deg = floor(raw / 100.0);
    return deg + (raw - deg * 100.0) / 60.0;
}

/* hhmmss(.ss) to seconds of the day, -1 if malformed */
static double utc_seconds(JNIEnv *env, jstring utc) {
    if (utc == NULL) {
        return -1;
    }
    const char *text = (*env)->GetStringUTFChars(env, utc, NULL);
    if (text == NULL) {
        return -1;
    }
    char *end;
    double v = strtod(text, &end);
    int ok = end != text && *end == '\0' && v >= 0 && v < 240000;
    (*env)->ReleaseStringUTFChars(env, utc, text);
    if (!ok) {
        return -1;
    }
    int hhmmss = (int) v;
    int hh = hhmmss / 10000, mm = hhmmss / 100 % 100, ss = hhmmss % 100;
    if (mm > 59 || ss > 60) {
        return -1;
    }
    return hh * 3600 + mm * 60 + ss + (v - hhmmss);
}

static int array_ok(JNIEnv *env, jint count, jintArray array) {
    return count <= 0 || (array != NULL && (*env)->GetArrayLength(env, array) >= count);
}

static double distance_m(double lat1, double lon1, double lat2, double lon2) {
    double p1 = lat1 * M_PI / 180.0, p2 = lat2 * M_PI / 180.0;
    double dp = p2 - p1, dl = (lon2 - lon1) * M_PI / 180.0;
    double a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return 2 * EARTH_RADIUS * asin(sqrt(a));
}

JNIEXPORT jint JNICALL Java_com_qx_wz_drift_WZAlgorithmDrift_driftNmea
        (JNIEnv *env, jobject obj, jstring utcTime, jdouble lat, jdouble lng, jint sateNum, jfloat hdop,
         jdouble height, jdouble baseHeight, jfloat accuracy,
         jint gpPrnCount, jintArray gpPrn, jint gnPrnCount, jintArray gnPrn, jint qzPrnCount, jintArray qzPrn,
         jint imPrnCount, jintArray imPrn, jint bdPrnCount, jintArray bdPrn,
         jint gpGsvCount, jintArray gpgsvPrn, jintArray gpgsvElev, jintArray gpgsvBear, jintArray gpgsvSnr,
         jint gnGsvCount, jintArray gngsvPrn, jintArray gngsvElev, jintArray gngsvBear, jintArray gngsvSnr,
         jint qzGsvCount, jintArray qzgsvPrn, jintArray qzgsvElev, jintArray qzgsvBear, jintArray qzgsvSnr,
         jint imGsvCount, jintArray imgsvPrn, jintArray imgsvElev, jintArray imgsvBear, jintArray imgsvSnr,
         jint bdGsvCount, jintArray bdgsvPrn, jintArray bdgsvElev, jintArray bdgsvBear, jintArray bdgsvSnr) {
    double seconds = utc_seconds(env, utcTime);
    if (seconds < 0 || lat < 0 || lat > 9000 || lng < 0 || lng > 18000 || sateNum < 0
            || !array_ok(env, gpPrnCount, gpPrn) || !array_ok(env, gnPrnCount, gnPrn)
            || !array_ok(env, qzPrnCount, qzPrn) || !array_ok(env, imPrnCount, imPrn)
            || !array_ok(env, bdPrnCount, bdPrn)) {
        return -1;
    }

    int state = 0;
    int snrCount = gpgsvSnr == NULL ? 0 : (*env)->GetArrayLength(env, gpgsvSnr);
    if (snrCount > gpGsvCount) {
        snrCount = gpGsvCount;
    }
    if (snrCount > 0) {
        jint *snr = (*env)->GetIntArrayElements(env, gpgsvSnr, NULL);
        if (snr == NULL) {
            return -1;
        }
        double sum = 0;
        for (int i = 0; i < snrCount; i++) {
            sum += snr[i];
        }
        (*env)->ReleaseIntArrayElements(env, gpgsvSnr, snr, JNI_ABORT);
        if (sum / snrCount < 25) {
            state |= 1;
        }
    }
    if (hdop > 2.5f) {
        state |= 2;
    }
    if (accuracy > 30.0f) {
        state |= 4;
    }
    if (sateNum < 5) {
        state |= 8;
    }

    double latDeg = nmea_degrees(lat), lonDeg = nmea_degrees(lng);
    pthread_mutex_lock(&lock);
    if (havePrevious) {
        double dt = seconds - prevSeconds;
        if (dt < 0) {
            dt += 86400;
        }
        double d = distance_m(prevLat, prevLon, latDeg, lonDeg);
        if (dt > 0 && d / dt > MAX_SPEED) {
            state |= 16;
        }
    }
    havePrevious = 1;
    prevLat = latDeg;
    prevLon = lonDeg;
    prevSeconds = seconds;
    pthread_mutex_unlock(&lock);
    return state;
}
