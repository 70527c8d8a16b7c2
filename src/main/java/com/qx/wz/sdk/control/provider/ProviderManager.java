/*
 * Process-wide registry that starts and stops the sensor and location providers against the
 * application context. A provider is created on first use and stored only after a successful
 * start, so later starts with the same code reuse it; a failed start posts a permission status on
 * EventBus. Stopping with a callback detaches just that one and drops the provider when it reports
 * not ready, while stopping with null removes and releases it.
 */
package com.qx.wz.sdk.control.provider;

import android.content.Context;

import com.qx.wz.provider.Provider;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;

import java.util.HashMap;
import java.util.Map;

public class ProviderManager {
    private static ProviderManager instance;
    private static Context appContext;
    private Map<Integer, Provider> providers = new HashMap<>(2);
    /**
     * Applied only when a provider is created; stopProvider clears them.
     */
    private boolean sensorPaused, locationPaused;

    ProviderManager() {

    }

    /**
     * Each call with a non-null context replaces the stored application context; until one arrives
     * startProvider returns false.
     */
    public static ProviderManager getInstance(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            synchronized (ProviderManager.class) {
                if (instance == null) {
                    instance = new ProviderManager();
                }
            }
        }
        return instance;
    }

    //code：1为传感器，2为定位
    public final boolean startProvider(int code, Object cfg, Object... exts) {
        if (appContext == null || cfg == null) {
            return false;
        }
        Provider provider = providers.get(code);
        if (provider == null) {
            if (code == 1) {
                provider = new SensorProvider();
                provider.setPaused(sensorPaused);
            } else if (code == 2) {
                provider = new LocationProvider();
                provider.setPaused(locationPaused);
            }
        }
        if (provider == null) {
            return false;
        }
        boolean ret = provider.start(appContext, cfg, exts);
        if (ret) {
            providers.put(code, provider);
        } else {
            // Posted for any failed start, malformed arguments included; code 2 posts the GPS
            // status, any other code the sensor one.
            ParamEntry entry = new ParamEntry();
            if (2 == code) {
                entry.code = StatusCode.QXWZ_STATUS_NO_GPS_PERMISSION.getCode();
            } else {
                entry.code = StatusCode.QXWZ_STATUS_NO_SENSOR_PERMISSION.getCode();
            }
            EventBus.getDefault().post(entry);
        }
        return ret;
    }

    public final void stopProvider(int code, Object cfg) {
        if (code == 1) {
            sensorPaused = false;
        } else if (code == 2) {
            locationPaused = false;
        }
        if (cfg == null) {
            Provider provider;
            provider = providers.remove(code);
            if (provider != null) {
                provider.update(cfg);
            }
            return;
        }
        Provider provider = providers.get(code);
        if (provider != null) {
            provider.update(cfg);
            // isReady turns false once the provider has released itself, as both providers here do
            // when their last callback is removed.
            if (!provider.isReady()) {
                providers.remove(code);
            }
        }
    }

}
