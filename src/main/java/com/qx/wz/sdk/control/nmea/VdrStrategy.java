/*
 * Loads an inertial LocationEngine by reflection and configures it with rate, sensor type, scale,
 * app credentials, a counter and an upload flag. start runs the engine together with a sensor
 * provider. The strategy also acts as the EventHub listener, relaying those codes to the client.
 * In TUJU service mode it subscribes to EventBus TujuEvents, whose fixes enter through
 * pushLocation. The engine listener records each result's diff age and routes errors to
 * RuleManager messages, EventBus events, log text or client status codes. pause unsubscribes,
 * drops the engine and resets diffAge, so create must run again before a new start.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.EngineListener;
import com.qx.wz.location.model.LocationEngine;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.log.upload.LogCollector;
import com.qx.wz.stat.RuleManager;
import com.qx.wz.stat.EventHub;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.inertial.WZAlgorithmInertialVDR;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.sdk.control.provider.ProviderManager;
import com.qx.wz.sdk.event.TujuEvent;
import com.qx.wz.provider.sensor.SensorSink;
import com.qx.wz.utils.log.WZULog;

import java.lang.reflect.Constructor;
import java.util.Map;

public final class VdrStrategy implements EventHub.Listener, PositionStrategy {
    private WZAlgorithManager client;
    private int inertialType = 1;
    private int inertialRate = 20;
    private int inertialSensorType = 22;
    private float accelScale = 1.0F;
    private String appKey;
    private String appSecret;
    private boolean uploadEnabled = true;
    /**
     * Defaults to 10, and create resets it to 10 when the config gives zero or less.
     */
    private int pedCounter = 10;
    private LocationEngine algorithm;
    /**
     * Set in create before the engine can start, because the listener's onError posts most engine
     * codes through it.
     */
    RuleManager ruleManager;
    private ProviderManager helper;
    private volatile boolean started;
    private volatile boolean available;
    private int clientId;

    @Override
    public void create(WZAlgorithManager client, Context context, int clientId) {
        if (context == null || client == null) {
            if (client != null) {
                client.onCode(StatusCode.IN_ILLEGALARGUMENTS.getCode(), null);
            }
            return;
        }
        // Registration happens only in TUJU mode, and pause unregisters under the same check so
        // the two stay paired.
        if (WZConfig.serviceMode == ModuleType.TUJU) {
            EventBus.getDefault().register(this);
        }

        ruleManager = RuleManager.getInstance(context);
        // Registered before the client is stored, so EventHub events that arrive in between are
        // dropped by onEvent.
        EventHub.getInstance().setListener(this);

        this.client = client;
        SdkManager config = SdkManager.getInstance(context);
        SdkConfig conf = config.getConfig();
        if (conf != null) {
            final Map<?, ?> param = config.getParams();
            if (param != null) {
                // Both values are passed to the engine as they are, including null when the params
                // map lacks them.
                appKey = (String) param.get("APPKEY");
                appSecret = (String) param.get("APPSECRET");
            }

            final int vdrRate = conf.getVdrRate();
            final int sensorType = conf.getVdrSensorType();
            final String algoName = conf.getVdrAlgorithm();
            if (vdrRate > 0) {
                inertialRate = vdrRate;
            }
            // The scale comes from the step-scale setting, not the accel-scale setting that
            // PdrStrategy uses.
            final float accelV = conf.getStepScale();
            if (accelV > 0) {
                accelScale = accelV;
            }

            if (sensorType > 0) {
                inertialSensorType = sensorType;
            }

            // Forced to true on each create that has a config, whatever was set before.
            uploadEnabled = true;
            pedCounter = conf.getVdrTmpCounter();
            if (pedCounter <= 0) {
                pedCounter = 10;
            }

            // An engine kept from an earlier create is reused. A null or empty class name leaves
            // available false, and no code is reported.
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
                        client.onCode(StatusCode.EX_VDRIMP_INITALGOFAIL.getCode(), null);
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

        this.clientId = clientId;

        // 算法配置
        EngineConfig engineConfig = new EngineConfig();
        engineConfig.interval = clientId;
        engineConfig.enabled = SdkManager.getInstance(context).isDebug();
        engineConfig.context = context;
        engineConfig.putExtra("INERTIALTYPE", inertialType);
        engineConfig.putExtra("INERTIALRATE", inertialRate);
        engineConfig.putExtra("INERTIALSENSORTYPE", inertialSensorType);
        engineConfig.putExtra("INERTIALACCEL", accelScale);
        engineConfig.putExtra("INERTIALAPPKEY", appKey);
        engineConfig.putExtra("INERTIALAPPSECRETID", appSecret);
        engineConfig.putExtra("INERTIALPEDCOUNTER", pedCounter);
        engineConfig.putExtra("INERTIALUPLOAD", uploadEnabled);
        engineConfig.putExtra("INERTIALSOFTVERVION", "v1.5.0-a1");

        algorithm.init(engineConfig);

        if (helper == null) {
            helper = ProviderManager.getInstance(context);
        }

        client.onCode(StatusCode.ST_VDRIMP_ONCREATE.getCode(), null);
    }

    @Override
    public void start() {
        if (started || !available) {
            return;
        }

        started = true;

        // The engine starts before the sensor provider, and the same listener instance is later
        // given to stop.
        algorithm.start(listener);

        if (helper != null) {
            helper.startProvider(1, observer, inertialSensorType);
        }

        // The loaded engine must be a WZAlgorithmInertialVDR. Any other class makes this cast
        // throw after started has been set.
        final WZAlgorithmInertialVDR vdr = (WZAlgorithmInertialVDR) algorithm;
        final int cannotUseReason = vdr.getStatusMask();
        if (cannotUseReason != 0) {
            // The mask fills the low 8 bits below the shifted status code. With a code C and mask
            // 3, the value sent is C*256+3.
            client.onCode((StatusCode.ST_CANNT_USE_INERTIAL.getCode() << 8) | cannotUseReason, null);
        }

        client.onCode(StatusCode.ST_VDRIMP_ONSTART.getCode(), null);
    }

    @Override
    public void pause() {
        if (WZConfig.serviceMode == ModuleType.TUJU) {
            EventBus.getDefault().unregister(this);
        }
        available = false;
        started = false;
        if (algorithm != null) {
            algorithm.stop(listener);
            // Dropping the engine makes the next create load a fresh one by reflection.
            algorithm = null;
        }
        if (helper != null) {
            helper.stopProvider(1, observer);
        }
        client.onCode(StatusCode.ST_VDRIMP_ONPAUSE.getCode(), null);

        // Reset so that messages after a restart don't carry the previous run's diff age.
        diffAge = 0;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pushLocation(WZLocation location) {
        // read once: pause on another thread clears the field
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
     * EventBus delivers this on a background thread. Fixes go through pushLocation, so they are
     * dropped unless the strategy is started.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTujuEvent(TujuEvent tuju) {
        pushLocation(tuju.location);
    }

    EngineListener listener = new EngineListener() {
        @Override
        public void onResult(WZLocation location) {
            if (location == null || client == null) {
                return;
            }
            // Stored before forwarding, so later $01 and $02 messages carry the diff age of the
            // newest result.
            VdrStrategy.this.diffAge = location.getDiffAge();
            client.onLocation(clientId, location);

        }

        @Override
        public void onError(int code, String message) {
            // One timestamp is taken per error and stamped on whichever RuleManager message is
            // posted.
            final long now = System.currentTimeMillis();
            // Codes 10100 to 10108 become RuleManager messages. $01 and $02 carry the last
            // diffAge, $03 carries statusCode, and the rest carry null. Codes 10109 and 10110
            // become non-sticky EventBus events that hold the message text. Any code not matched
            // here goes to the client.
            if (code == 10100) {
                ruleManager.postMessage("GPERR", message, now, null);
            } else if (code == 10101) {
                ruleManager.postMessage("$01", message, now, diffAge);
            } else if (code == 10102) {
                ruleManager.postMessage("$02", message, now, diffAge);
            } else if (code == 10108) {
                ruleManager.postMessage("$03", message, now, statusCode);
            } else if (code == 10107) {
                ruleManager.postMessage("GP02END", message, now, null);
            } else if (code == 10103) {
                ruleManager.postMessage("GPOLY", message, now, null);
            } else if (code == 10104) {
                ruleManager.postMessage("GPIMU", message, now, null);
            } else if (code == 10105) {
                ruleManager.postMessage("GPINR", message, now, null);
            } else if (code == 10106) {
                ruleManager.postMessage("GPDEB", message, now, null);
            } else if (code == 10109) {
                ParamEntry evt = new ParamEntry();
                evt.code = StatusCode.QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE.getCode();
                evt.value = message;
                // A plain post reaches only subscribers registered now, unlike the sticky
                // missing-sensor events below.
                EventBus.getDefault().post(evt);
            } else if (code == 10110) {
                ParamEntry evt = new ParamEntry();
                evt.code = StatusCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode();
                evt.value = message;
                EventBus.getDefault().post(evt);
            } else if (code == 100003) {
                // Vehicle log text goes to LogCollector channel 0.
                LogCollector.collect(0, message);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_ACCELEROMETER.getCode()) {
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_ACCELEROMETER.getCode();
                // Posted sticky, so a subscriber that registers later still gets the last
                // missing-sensor event.
                EventBus.getDefault().postSticky(e);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD.getCode()) {
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD.getCode();
                EventBus.getDefault().postSticky(e);
            } else if (code == StatusCode.QXWZ_STATUS_NO_SENSOR_GYROSCOPE.getCode()) {
                ParamEntry e = new ParamEntry();
                e.code = StatusCode.QXWZ_STATUS_NO_SENSOR_GYROSCOPE.getCode();
                EventBus.getDefault().postSticky(e);
            } else if (client != null) {
                client.onCode(code, message);
            }
        }
    };


    /**
     * Written from each engine result and reset to 0 by pause.
     */
    int diffAge;
    /**
     * Attached as the value of every $03 message.
     */
    final int statusCode = 6;

    /**
     * This one instance is used for both startProvider and stopProvider.
     */
    SensorSink observer = new SensorSink() {
    };

    /**
     * Called by EventHub. Events are dropped until create has stored a client.
     */
    @Override
    public void onEvent(int code, String msg) {
        if (client != null) {
            client.onCode(code, msg);
        }
    }
}
