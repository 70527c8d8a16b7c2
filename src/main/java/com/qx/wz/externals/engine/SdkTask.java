/*
 * Base class for the steps that EngineConfig.runTasks runs, and that method logs any Exception
 * from execute. The name is kept privately, and nothing in this class reads it.
 */
package com.qx.wz.externals.engine;

/**
 * One named step of an engine run; EngineManager and SdkEngine call execute() in the order the
 * tasks were added.
 */
public abstract class SdkTask {
    private final String name;

    public SdkTask(String name) {
        this.name = name;
    }

    public abstract void execute();
}
