package com.qx.wz.location.model;

/**
 * 定位引擎。
 */
public interface LocationEngine {
    /**
     * 开始引擎.
     *
     * @param listener 用于引擎返回定位结果，在回调中回调给用户。
     */
    public void start(EngineListener listener);

	/**
     * 停止引擎.
     *
     * @param listener 停止引擎的用户回调
     *
     */
    public void stop(EngineListener listener);

    /**
     * 应用于模块内部，模块的定位结果到达后，模块从此处回调结果给Engine。
     *
     * @param location
     */
    public void deliverResult(WZLocation location);

    /**
     * 初始化引擎.
     *
     * @param engineConfig 引擎配置参数。
     */
    public void init(EngineConfig engineConfig);

    /**
     * 释放引擎资源.
     *
     */
    public void destroy();
}
