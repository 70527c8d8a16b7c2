package com.qx.wz.externals.engine;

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

    final List<SdkTask> getTasks() {
        return tasks;
    }

    public static final class EngineConfigBuilder {
        private final List<SdkTask> tasks = new ArrayList<SdkTask>();

        public EngineConfigBuilder() {
        }

        public final void addConfig(SdkTask task) {
            tasks.add(task);
        }

        public final void addTask(SdkTask task) {
            tasks.add(task);
        }

        public final EngineConfig build() {
            return new EngineConfig(new ArrayList<SdkTask>(tasks));
        }
    }
}
