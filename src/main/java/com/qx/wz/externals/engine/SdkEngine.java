package com.qx.wz.externals.engine;

import android.content.Context;

import com.qx.wz.utils.log.WZULog;

/**
 * Process-wide runner for tasks started from inside another task (e.g. log setup from the config
 * task); stop() drops the config once it has run.
 */
public final class SdkEngine {
    private static SdkEngine instance;
    private volatile EngineConfig config;

    private SdkEngine() {
    }

    public static synchronized SdkEngine getInstance(Context context) {
        if (instance == null) {
            instance = new SdkEngine();
        }
        return instance;
    }

    public final void setConfig(EngineConfig config) {
        this.config = config;
    }

    /**
     * Runs each task on the calling thread, in order; a failing task is logged and the next one
     * still runs.
     */
    public final void start() {
        EngineConfig current = config;
        if (current == null) {
            return;
        }
        for (SdkTask task : current.getTasks()) {
            try {
                task.execute();
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    }

    public final void stop() {
        config = null;
    }
}
