/*
 * Keeps one process-wide holder for SDK state: the Android Context, the active SdkConfig, a debug
 * flag, and the server and algorithm server configs. Callers reach it through getInstance and read
 * or replace each value with plain getters and setters. setConfig stores the config as given
 * without calling applyDefaults, and getConfig returns null until setConfig runs.
 */
package com.qx.wz.sdk.config;

import android.content.Context;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.pop.rpc.dto.AlgServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Map;

public class SdkManager {
    private Context context;
    private SdkConfig config;
    private boolean debug;
    private Map<String, String> params;
    private ServerConfig serverConfig;
    private AlgServerConfig algServerConfig;

    private static volatile SdkManager instance;

    private SdkManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile instance creates the object once. Only the first
     * caller's context is kept, so a later call with a different context still returns the manager
     * holding the first one.
     */
    public static SdkManager getInstance(Context context) {
        if (null == instance) {
            synchronized (SdkManager.class) {
                if (null == instance) {
                    instance = new SdkManager(context);
                }
            }
        }
        return instance;
    }

    public final SdkConfig getConfig() {
        return this.config;
    }

    /**
     * Also sets the global DebugUtil.enabled flag, so debug output turns on process-wide. This class
     * offers no way to switch it back off.
     */
    public final void enableDebug() {
        this.debug = true;
        DebugUtil.enabled = true;
    }

    public final boolean isDebug() {
        return this.debug;
    }

    public final void setConfig(SdkConfig config) {
        this.config = config;
    }

    public final Map<String, String> getParams() {
        return this.params;
    }

    public final ServerConfig getServerConfig() {
        return serverConfig;
    }

    public final void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public final AlgServerConfig getAlgServerConfig() {
        return algServerConfig;
    }

    public final void setAlgServerConfig(AlgServerConfig algServerConfig) {
        this.algServerConfig = algServerConfig;
    }
}
