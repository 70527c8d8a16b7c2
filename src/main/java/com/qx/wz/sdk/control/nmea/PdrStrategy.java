/*
 * Loads an inertial LocationEngine by reflection through its Context constructor and configures it
 * with the rate, sensor type and accel scale from SdkConfig. start then runs the engine together
 * with a sensor provider from ProviderManager. available records that an engine is loaded: start
 * needs it, and pause clears it and drops the engine, so create must run again before a new start.
 * While started, pushed fixes go to the engine, and its results return through listener.onResult
 * to client.onLocation. Missing-sensor errors are posted as sticky EventBus ParamEntry events.
 * started and available are volatile because pushLocation may read them from another thread.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.util.internal.net.NetworkManager;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.EngineListener;
import com.qx.wz.location.model.LocationEngine;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.log.upload.LogCollector;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.inertial.WZAlgorithmInertialPDR;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.sdk.control.provider.ProviderManager;
import com.qx.wz.provider.sensor.SensorSink;
import com.qx.wz.utils.log.WZULog;

import java.lang.reflect.Constructor;

public final class PdrStrategy implements PositionStrategy {
    private WZAlgorithManager client;
    /**
     * Stays 0 and is passed to the engine as INERTIALTYPE.
     */
    private int inertialType = 0;
    /**
     * These three defaults are kept whenever the config holds zero or a negative value for them.
     */
    private int inertialRate = 20;
    private int inertialSensorType = 22;
    private float accelScale = 1.0F;
    private LocationEngine algorithm;
    private ProviderManager helper;
    private volatile boolean started;
    private volatile boolean available;
    private int clientId;

    // 创建
    @Override
    public void create(WZAlgorithManager client, Context context, int clientId) {
        // Returns with no status code, because a null client can't be told.
        if (context == null || client == null) {
            return;
        }
        SdkManager config = SdkManager.getInstance(context);
        SdkConfig conf = config.getConfig();
        // With no config nothing sets available here, so a first create returns at the available
        // check without a status code.
        if (conf != null) {
            final int pdrRate = conf.getPdrRate();
            final float accelV = conf.getAccelScale();
            final int sensorType = conf.getPdrSensorType();
            final String algoName = conf.getPdrAlgorithm();
            if (pdrRate > 0) {
                inertialRate = pdrRate;
            }
            if (accelV > 0) {
                accelScale = accelV;
            }
            if (sensorType > 0) {
                inertialSensorType = sensorType;
            }
            // An engine kept from an earlier create is reused and just marked available. A null or
            // empty class name leaves available false, and no code is reported.
            if (algorithm == null) {
                if (!TextUtils.isEmpty(algoName)) {
                    try {
                        Class<?> algoClz = Class.forName(algoName);
                        // The class must have a public constructor that takes a Context.
                        Constructor<?> algoCtor = algoClz.getConstructor(new Class[]{Context.class});
                        algorithm = (LocationEngine) algoCtor.newInstance(context);
                        if (algorithm != null) {
                            available = true;
                        }
                    } catch (Exception e) {
                        client.onCode(StatusCode.EX_PDRIMP_INITALGOFAIL.getCode(), null);
                        WZULog.e(e);
                    }
                }
            } else {
                available = true;
            }
        }
        if (!available) {
            return;
        }

        // The client and clientId are stored only after an engine is available. Until then pause
        // skips its status report and onResult drops results.
        this.clientId = clientId;
        this.client = client;

        // 算法配置
        EngineConfig engineConfig = new EngineConfig();
        engineConfig.interval = clientId;
        engineConfig.enabled = SdkManager.getInstance(context).isDebug();
        engineConfig.context = context;
        engineConfig.putExtra("INERTIALTYPE", inertialType);
        engineConfig.putExtra("INERTIALRATE", inertialRate);
        engineConfig.putExtra("INERTIALSENSORTYPE", inertialSensorType);
        engineConfig.putExtra("INERTIALACCEL", accelScale);
        // True only when the network is up at create time and WZConfig.enabled is set.
        engineConfig.putExtra("ISONLINECONFIG", NetworkManager.getIntance().isNetworkAvailable() && WZConfig.enabled);

        algorithm.init(engineConfig);

        // The provider manager is looked up once and kept across pause and create cycles.
        if (helper == null) {
            helper = ProviderManager.getInstance(context);
        }

        client.onCode(StatusCode.ST_PDRIMP_ONCREATE.getCode(), null);
    }

    @Override
    public void start() {
        if (started || !available) {
            return;
        }
        // Set before the engine starts, so a second start returns early, and pushLocation begins
        // delivering fixes at once.
        started = true;

        algorithm.start(listener);

        if (helper != null) {
            helper.startProvider(1, observer, inertialSensorType);
        }

        // The loaded engine must be a WZAlgorithmInertialPDR. Any other class makes this cast
        // throw after started has been set.
        final WZAlgorithmInertialPDR pdr = (WZAlgorithmInertialPDR) algorithm;
        final int cannotUseReason = pdr.getStatusMask();
        if (cannotUseReason != 0) {
            // The status code sits above the low 8 bits, and the engine's mask fills those bits.
            // With a code C and mask 3, the value sent is C*256+3.
            client.onCode((StatusCode.ST_CANNT_USE_INERTIAL.getCode() << 8) | cannotUseReason, null);
        }

        client.onCode(StatusCode.ST_PDRIMP_ONSTART.getCode(), null);
    }

    @Override
    public void pause() {
        available = false;
        started = false;
        if (algorithm != null) {
            algorithm.stop(listener);
            // Dropping the engine makes the next create load a fresh one by reflection.
            algorithm = null;
        }
        if (helper != null) {
            // The same observer instance given to startProvider is passed here so the provider can
            // be matched.
            helper.stopProvider(1, observer);
        }
        // client is stored only by a create whose engine loaded
        if (client != null) {
            client.onCode(StatusCode.ST_PDRIMP_ONPAUSE.getCode(), null);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pushLocation(WZLocation location) {
        // Fixes that arrive before start or after pause are dropped. The engine is read once, as
        // pause on another thread clears the field.
        LocationEngine engine = algorithm;
        if (engine != null && started) {
            engine.deliverResult(location);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Created with the object, so start and pause pass the same instance to the engine.
     */
    EngineListener listener = new EngineListener() {
        @Override
        public void onResult(WZLocation location) {
            if (location == null || client == null) {
                return;
            }
            client.onLocation(clientId, location);
        }

        @Override
        public void onError(int code, String message) {
            if (code == 100003) {
                // Engine log text goes to LogCollector channel 1. Other codes apart from the
                // missing-sensor ones are ignored here.
                LogCollector.collect(1, message);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_ACCELEROMETER.getCode()) {
                // Posted sticky, so a subscriber that registers later still gets the last
                // missing-sensor event.
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_ACCELEROMETER.getCode();
                EventBus.getDefault().postSticky(e);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD.getCode()) {
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD.getCode();
                EventBus.getDefault().postSticky(e);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_GYROSCOPE.getCode()) {
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_GYROSCOPE.getCode();
                EventBus.getDefault().postSticky(e);
            }
        }
    };

    /**
     * This one instance is used for both startProvider and stopProvider.
     */
    SensorSink observer = new SensorSink() {
    };
}
