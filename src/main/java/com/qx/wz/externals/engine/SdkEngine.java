/*
 * A singleton created on first use that shares TaskRunner's config handling. After stop(), a later
 * start() runs nothing until setConfig is called again.
 */
package com.qx.wz.externals.engine;

import android.content.Context;

/**
 * Process-wide runner for tasks started from inside another task (e.g. log setup from the config
 * task); stop() drops the config once it has run.
 */
public final class SdkEngine extends TaskRunner {
    private static SdkEngine instance;

    private SdkEngine() {
    }

    public static synchronized SdkEngine getInstance(Context context) {
        if (instance == null) {
            instance = new SdkEngine();
        }
        return instance;
    }

    public final void stop() {
        config = null;
    }
}
