/*
 * Base class of the engine singletons. setConfig stores a config, and start runs its tasks
 * synchronously on the calling thread.
 */
package com.qx.wz.externals.engine;

/**
 * Holds the config of one engine and runs its tasks on start().
 */
abstract class TaskRunner {
    volatile EngineConfig config;

    public final void setConfig(EngineConfig config) {
        this.config = config;
    }

    public final void start() {
        // The volatile field is read only once, so a setConfig or stop running at the same time
        // cannot turn the value null between the check and the call.
        EngineConfig current = config;
        if (current != null) {
            current.runTasks();
        }
    }
}
