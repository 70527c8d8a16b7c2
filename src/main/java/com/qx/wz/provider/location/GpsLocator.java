/*
 * Wraps the platform LocationManager for one provider. start registers for fixes and raw NMEA
 * sentences on the main looper, and each fix or sentence is passed on to the LocationCallback
 * given at construction. stop unregisters both and clears the stored settings. Callback exceptions
 * are swallowed so they never reach the platform's dispatch.
 */
package com.qx.wz.provider.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Android Location  sdk
 * tips: remember to add privilege of ACCESS_FINE_LOCATION !!!
 */
public final class GpsLocator implements OnNmeaMessageListener {

    private Context context = null;
    private LocationCallback callback = null;
    private LocationManager locationManager = null;

    private String provider = null;
    private long minTimeMs = 0; // 最小时间间隔
    private float minDistance = 0;// 最小距离间隔
    private boolean nmeaEnabled = false;
    private boolean started = false;

    /**
     * With a null context nothing is stored, so start later returns false from its guard.
     */
    public GpsLocator(Context context, LocationCallback callback, String provider, long minTimeMs, float minDistance) {
        if (context != null) {
            this.context = context;
            this.callback = callback;
            this.provider = provider;
            this.minTimeMs = minTimeMs;
            this.minDistance = minDistance;
            nmeaEnabled = true;
        }
    }

    public final boolean start() {
        // Both intervals must be strictly positive, so a minDistance of 0 is rejected. On any
        // failed check the current started flag is returned, which is false after stop.
        if (TextUtils.isEmpty(provider) || minTimeMs <= 0 || minDistance <= 0 || context == null) {
            return started;
        }
        started = true;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Log.i("QXLOG", "requestLocationUpdates...");
            locationManager.requestLocationUpdates(provider, minTimeMs, minDistance, locationListener, Looper.getMainLooper());
            if (nmeaEnabled) {
                // NMEA数据的监听, delivered on the main looper like the fixes
                locationManager.addNmeaListener(this, new Handler(Looper.getMainLooper()));
            }

        }catch (Exception e){
            e.printStackTrace();
            Log.i("QXLOG", "requestLocationUpdates wrong...");
            // A registration error, such as a missing location permission, makes this return
            // false.
            return false;
        }
        return started;
    }

    public final boolean isGpsEnabled() {
        // locationManager is fetched only by start, so this is false until start has passed its
        // guard. It checks the GPS provider whatever provider was configured.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public final void stop() {
        if (locationManager != null) {
            // remove the listener
            locationManager.removeUpdates(locationListener);
        }
        if (nmeaEnabled && locationManager != null) {
            locationManager.removeNmeaListener(this);
        }
        Log.d("QXLOG", "remove location Updates...");
        // Clearing provider, context and the intervals makes a later start fail its guard;
        // callback and locationManager are kept.
        nmeaEnabled = false;
        provider = null;
        context = null;
        minTimeMs = 0;
        minDistance = 0;
        started = false;
    }

    @Override
    public void onNmeaMessage(String nmea, long timestamp) {

        try {
            if (callback != null) {
                // Note the argument order: the timestamp comes first, then the sentence.
                callback.onNmea(timestamp, nmea);
            }
        } catch (Exception e) {
        }

    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                if (callback != null) {
                    callback.onLocation(location);
                }
            } catch (Exception e) {

            }

        }
    };
}
