package com.qx.wz.externals.engine;

import android.content.Context;

/**
 * Process-wide runner of the SDK's start tasks. Each requestUpdate sets a new config and starts it
 * again; nothing stops it.
 */
public final class EngineManager {
    private static EngineManager instance;
    private volatile EngineConfig config;

    private EngineManager() {
    }

    public static synchronized EngineManager getInstance(Context context) {
        if (instance == null) {
            instance = new EngineManager();
        }
        return instance;
    }

    public final void setConfig(EngineConfig config) {
        this.config = config;
    }

    public final void start() {
        EngineConfig current = config;
        if (current != null) {
            current.runTasks();
        }
    }

    /**
     * The tasks ran in start(); running them here again would notify their listeners twice.
     */
    public final void connect() {
    }
}
