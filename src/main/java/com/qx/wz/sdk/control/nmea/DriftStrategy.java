/*
 * Runs a WZAlgorithmDrift engine behind the PositionStrategy lifecycle. create builds the engine,
 * its listener and config, and start and pause register and unregister that listener. pushLocation
 * is the data path: it feeds each fix's NMEA list to the engine, stamps the returned filter and
 * average SNR onto the fix, optionally emits a debug $GPENV line, then forwards the fix to the
 * manager. The engine listener relays only errors, so results reach the manager solely through
 * pushLocation. Each step logs and swallows its own exceptions, and create must run first because
 * start and pushLocation use drift and manager.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.EngineListener;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.drift.WZAlgorithmDrift;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.utils.log.WZULog;

import java.util.List;

public final class DriftStrategy implements PositionStrategy {

    private WZAlgorithManager manager;
    private Context context;
    /**
     * Holds the clientId given to create. It identifies the fix passed to manager.onLocation, and
     * create also uses the same value as the engine interval.
     */
    private int sessionId;
    private String[] history = new String[5];
    private final int historySize = 10;
    private boolean running;
    /**
     * Copied from the SdkManager debug flag on each create, and checked by doEnvReport before it
     * builds any output.
     */
    private boolean envOutput;
    private WZAlgorithmDrift drift;
    private EngineListener listener;

    @Override
    public void create(WZAlgorithManager manager, Context context, int clientId) {
        try {
            this.manager = manager;
            this.context = context;
            this.sessionId = clientId;
            // The engine is built only once, so a repeated create re-initialises the same instance
            // with a fresh config.
            if (drift == null) {
                drift = new WZAlgorithmDrift();
            }

            final SdkManager config = SdkManager.getInstance(context);

            envOutput = config.isDebug();

            // Built only once, so start and pause hand the same listener instance to drift.start
            // and drift.stop.
            if (listener == null) {
                listener = new EngineListener() {
                    @Override
                    public void onResult(WZLocation location) {
                    }

                    @Override
                    public void onError(int code, String s) {
                        if (DriftStrategy.this.manager != null) {
                            DriftStrategy.this.manager.onCode(code, s);
                        }
                    }

                };
            }

            EngineConfig engineConfig = new EngineConfig();
            engineConfig.context = context;
            // The engine interval is set to the clientId value, not to a time taken from the
            // config.
            engineConfig.interval = clientId;
            drift.init(engineConfig);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    @Override
    public void start() {
        try {
            // start and pause toggle running, which isStarted reports, and register the listener.
            if (this.running) {
                return;
            }

            this.running = true;
            drift.start(listener);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    @Override
    public void pause() {
        try {
            // The flag is cleared before stop, so isStarted reports false even if drift.stop
            // throws.
            this.running = false;
            drift.stop(listener);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pushLocation(WZLocation location) {
        if (location == null) {
            return;
        }
        try {
            final List<String> nmeaList = location.getNmeaList();
            // A fix with a null or empty NMEA list is neither filtered nor forwarded to the
            // manager.
            if (nmeaList != null && nmeaList.size() > 0) {
                int filter = drift.parseNmea(nmeaList);
                // The filter is set on the fix before the env report and before onLocation, so
                // both see it.
                location.setFilter(filter);
                // The engine's double SNR average is narrowed to float to match the fix setter.
                float snr = (float) drift.averageGpSnr();
                location.setSignalNoiseDensity(snr);

                doEnvReport(filter, location);
                manager.onLocation(sessionId, location);
            }
        } catch (Exception e) {
            // An exception is logged and swallowed. The fix is forwarded only if every step before
            // onLocation succeeded.
            WZULog.e(e);
        }
    }

    @Override
    public boolean isStarted() {
        return running;
    }

    // Emits a $GPENV line with the drift filter bits when debug output is on
    private void doEnvReport(int filter, WZLocation location) {
        String prettyGGA = location.getGgaSentence();
        if (envOutput && !TextUtils.isEmpty(prettyGGA)) {
            StringBuilder buff = new StringBuilder();
            // The filter is written in binary, so filter 5 gives
            // "$GPENV,0,5,<millis>,101,<lat>,<lon>,<gga>". The raw GGA text goes last, so its own
            // commas follow the fixed fields.
            buff.append("$GPENV,0,5,").append(System.currentTimeMillis()).append(",").append(Integer.toBinaryString(filter)).append(",").append(location.getLatitude()).append(",").append(location.getLongitude()).append(",").append(prettyGGA);
            manager.sendMessage(buff.toString());
        }
    }

}
