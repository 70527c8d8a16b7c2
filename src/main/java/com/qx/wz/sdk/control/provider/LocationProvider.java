/*
 * Shares one GpsLocator among any number of LocationCallback registrations and forwards each
 * location and NMEA sentence from it to all of them. start registers a callback only when the
 * locator starts, or at once while paused. update unregisters one and stops the locator when none
 * remain, and a null config stops it straight away. The locator is kept after stopping and
 * restarted by the next start.
 */
package com.qx.wz.sdk.control.provider;

import android.content.Context;
import android.location.Location;

import com.qx.wz.provider.Provider;
import com.qx.wz.provider.location.GpsLocator;
import com.qx.wz.provider.location.LocationCallback;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationProvider implements Provider<Location, Object> {

    private GpsLocator engine;
    private List<LocationCallback> listeners;
    private boolean started;
    private boolean paused;

    public LocationProvider() {
        listeners = Collections.synchronizedList(new ArrayList<LocationCallback>());
    }

    @Override
    public boolean start(Context context, Object cfg, Object... exts) {
        if (context == null || cfg == null || exts == null) {
            return false;
        }
        if (!(cfg instanceof LocationCallback)) {
            return false;
        }
        if (exts.length < 4) {
            return false;
        }
        LocationCallback callback = (LocationCallback) cfg;
        boolean ret = false;
        // While paused the callback is only recorded; the locator is not started and started keeps
        // its value.
        if (paused) {
            listeners.add(callback);
            return true;
        }
        String provider = null;
        long interval = 0;
        float distance = 0;
        boolean parsed = false;
        // exts[0..3] must be a String provider, Long interval, Float distance and a Boolean; a
        // wrong type or null fails here, leaves parsed false and makes start return false.
        try {
            provider = (String) exts[0];
            interval = (Long) exts[1];
            distance = (Float) exts[2];
            //只校验类型
            ((Boolean) exts[3]).booleanValue();
            parsed = true;
        } catch (Exception e) {
            WZULog.e(e);
        }
        if (parsed) {
            // Created once with the first successful parse's provider, interval and distance;
            // later starts reuse it and their parameters are ignored.
            if (engine == null) {
                engine = new GpsLocator(context, locationCallback, provider, interval, distance);
            }
            ret = engine.start();
            if (ret) {
                listeners.add(callback);
                // Disabled GPS is reported on EventBus, but start still succeeds.
                if (!engine.isGpsEnabled()) {
                    ParamEntry entry = new ParamEntry();
                    entry.code = StatusCode.QXWZ_STATUS_NO_GPS_PERMISSION.getCode();
                    EventBus.getDefault().post(entry);
                }
            }
        }
        started = ret;
        return ret;
    }

    /**
     * The single callback given to the locator; it fans each event out to every registered
     * listener.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            // over a copy taken under the list's lock, as update may remove a callback meanwhile
            for (LocationCallback listener : new ArrayList<LocationCallback>(listeners)) {
                listener.onLocation(location);
            }
        }

        @Override
        public void onNmea(long timestamp, String nmea) {
            for (LocationCallback listener : new ArrayList<LocationCallback>(listeners)) {
                listener.onNmea(timestamp, nmea);
            }
        }
    };

    @Override
    public void update(Object cfg) {
        if (cfg == null) {
            release();
            return;
        }
        LocationCallback callback = (LocationCallback) cfg;
        listeners.remove(callback);
        if (listeners.size() == 0) {
            release();
        }
    }

    /**
     * The locator is stopped but kept, so the next start calls start on the same instance.
     */
    private void release() {
        listeners.clear();
        started = false;
        if (engine != null) {
            engine.stop();
        }
    }

    @Override
    public boolean isReady() {
        return started;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
