/*
 * A singleton created on first use that takes setConfig and start from TaskRunner. The Context
 * argument is never stored.
 */
package com.qx.wz.externals.engine;

import android.content.Context;

/**
 * Process-wide runner of the SDK's start tasks. Each requestUpdate sets a new config and starts it
 * again; nothing stops it.
 */
public final class EngineManager extends TaskRunner {
    private static EngineManager instance;

    private EngineManager() {
    }

    /**
     * The first call creates the instance and every later call returns it, whatever context it
     * passes. The method is synchronized so two threads cannot each create an instance.
     */
    public static synchronized EngineManager getInstance(Context context) {
        if (instance == null) {
            instance = new EngineManager();
        }
        return instance;
    }

    /**
     * The tasks ran in start(); running them here again would notify their listeners twice.
     */
    public final void connect() {
    }
}
