/*
 * Loads a map-matching LocationEngine by reflection from the class name in SdkConfig. It passes
 * the map-match settings and the app credentials to that engine as EngineConfig extras, and
 * reports each lifecycle step to the manager as a status code. Fixes pushed in go straight to the
 * engine through deliverResult, and the corrected fixes come back through the listener's onResult
 * to manager.onLocation. If the engine can't be loaded, create reports EX_MMIMP_INITALGOFAIL and
 * returns early. After that, start, pushLocation and destroy's engine call do nothing, while pause
 * only clears started.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.EngineListener;
import com.qx.wz.location.model.LocationEngine;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.log.upload.LogCollector;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.utils.log.WZULog;

import java.util.Map;

public final class MapMatchStrategy implements PositionStrategy {

    private WZAlgorithManager manager;
    private Context context;
    private SdkManager config;
    private boolean online;
    private boolean started;
    private LocationEngine algorithm;
    private EngineListener listener;
    private int clientId;

    @Override
    public void create(WZAlgorithManager client, Context context, int clientId) {
        if (context == null) {
            // A null context stores nothing, so the manager stays null and later status calls from
            // pause and destroy are skipped.
            client.onCode(StatusCode.IN_ILLEGALARGUMENTS.getCode(), null);
            return;
        }
        this.manager = client;
        this.context = context;
        this.clientId = clientId;

        if (this.config == null) {
            this.config = SdkManager.getInstance(context);
        }

        // These defaults apply when getConfig returns null. algoName then stays null, so
        // Class.forName throws and the load-failure code is reported.
        String algoName = null;
        long delay = 0;
        boolean lite = false;
        boolean longSocket = false;
        String host = null;
        int port = 0;
        float accel = 0f;
        int requestSwitch = 0;
        long time = 0L;

        if (config.getConfig() != null) {
            algoName = config.getConfig().getMapMatchAlgorithm();
            delay = config.getConfig().getMmDelayMs();
            lite = config.getConfig().isMmLite();
            longSocket = config.getConfig().isMmLongSocket();
            // The host comes from the static WZConfig.primaryHost, not from the config object,
            // although it is read only when a config exists.
            host = WZConfig.primaryHost;
            port = config.getConfig().getPort();
            accel = config.getConfig().getMagScale();
            requestSwitch = config.getConfig().getMmRequestSwitch();
            time = config.getConfig().getMmFixTime();
        }
        try {
            Class<?> algoClz = Class.forName(algoName);
            // newInstance needs a public no-argument constructor, and any reflection failure falls
            // into the catch below.
            algorithm = (LocationEngine) algoClz.newInstance();
        } catch (Exception e) {
            this.manager.onCode(StatusCode.EX_MMIMP_INITALGOFAIL.getCode(), null);
            WZULog.e(e);
        }

        // With no engine loaded, no listener, init or ST_MMIMP_ONCREATE follows.
        if (algorithm == null) {
            return;
        }

        if (listener == null) {
            listener = new EngineListener() {
                @Override
                public void onResult(WZLocation location) {
                    if (manager == null || location == null) {
                        return;
                    }
                    manager.onLocation(MapMatchStrategy.this.clientId, location);
                }

                @Override
                public void onError(int code, String s) {
                    // Log text goes to LogCollector channel 2 and is still passed to the manager
                    // as a status.
                    if (code == 100003) {
                        LogCollector.collect(2, s);
                    }
                    if (manager != null) {
                        manager.onCode(code, s);
                    }
                }

            };
        }

        // The debug flag is kept in online and given to the engine as EngineConfig.enabled.
        online = config.isDebug();

        EngineConfig engineConfig = new EngineConfig();
        engineConfig.context = context;
        engineConfig.interval = clientId;
        engineConfig.enabled = online;
        engineConfig.putExtra("MAPMATCHDELAYTIME", delay);
        engineConfig.putExtra("MAPMATCHLITE", lite);
        engineConfig.putExtra("MAPMATCHLONGSOCKET", longSocket);
        engineConfig.putExtra("MAPMATCHURL", host);
        engineConfig.putExtra("MAPMATCHPORT", port);

        engineConfig.putExtra("MAPMATCHACCEL", accel);
        engineConfig.putExtra("MAPMATCHREQUESTSWITCH", requestSwitch);
        engineConfig.putExtra("MAPMATCHTIME", time);

        final Map<?, ?> params = config.getParams();
        if (params != null) {
            final String appKey = (String) params.get("APPKEY");
            final String appSecret = (String) params.get("APPSECRET");
            // The credentials are added only as a pair, and only when both are non-empty.
            // Otherwise the engine gets neither extra.
            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
                engineConfig.putExtra("MMAPPKEY", appKey);
                engineConfig.putExtra("APPSECRETID", appSecret);
            }
        }

        algorithm.init(engineConfig);

        // This is sent through the client parameter, which create stored as manager above.
        client.onCode(StatusCode.ST_MMIMP_ONCREATE.getCode(), null);
    }

    @Override
    public void start() {
        if (algorithm == null) {
            return;
        }

        // started is not checked here, so each call starts the engine again with the same listener
        // and reports ST_MMIMP_ONSTART again.
        started = true;
        algorithm.start(listener);

        manager.onCode(StatusCode.ST_MMIMP_ONSTART.getCode(), null);
    }

    @Override
    public void pause() {
        // started is cleared before the engine check, so isStarted reports false even when no
        // engine was loaded.
        started = false;
        if (algorithm == null) {
            return;
        }
        algorithm.stop(listener);

        manager.onCode(StatusCode.ST_MMIMP_ONPAUSE.getCode(), null);
    }

    @Override
    public void destroy() {
        if (algorithm != null) {
            // The engine reference is kept after destroy, so later calls still reach it.
            algorithm.destroy();
        }
        // ST_MMIMP_ONDESTROY is reported even when no engine was loaded, once create stored a
        // manager.
        if (manager != null) {
            manager.onCode(StatusCode.ST_MMIMP_ONDESTROY.getCode(), null);
        }
    }

    @Override
    public void pushLocation(WZLocation location) {
        // Fixes are delivered whether or not start has run. Only a loaded engine and a non-null
        // fix are required.
        if (algorithm != null && location != null) {
            algorithm.deliverResult(location);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

}
