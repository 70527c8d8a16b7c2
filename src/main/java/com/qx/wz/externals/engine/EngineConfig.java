/*
 * Holds a fixed, ordered list of SdkTask objects that EngineConfigBuilder collects and runTasks
 * walks once per call. build() copies the builder's list, so tasks added to the builder later
 * never reach a config that was already built.
 */
package com.qx.wz.externals.engine;

import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered tasks of one engine run.
 */
public final class EngineConfig {
    private final List<SdkTask> tasks;

    private EngineConfig(List<SdkTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * Runs each task on the calling thread, in order; a failing task is logged and the next one
     * still runs.
     */
    final void runTasks() {
        // A task that throws an Exception does not stop later tasks. An Error is not caught, so it
        // ends the loop and leaves the caller.
        for (SdkTask task : tasks) {
            try {
                task.execute();
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    }

    public static final class EngineConfigBuilder {
        private final List<SdkTask> tasks = new ArrayList<SdkTask>();

        public EngineConfigBuilder() {
        }

        public final void addTask(SdkTask task) {
            tasks.add(task);
        }

        public final EngineConfig build() {
            return new EngineConfig(new ArrayList<SdkTask>(tasks));
        }
    }
}
