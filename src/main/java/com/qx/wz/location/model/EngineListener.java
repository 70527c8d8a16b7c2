package com.qx.wz.location.model;

/**
 * Engine result and error callback.
 */
public interface EngineListener {

    /**
     * 定位结果
     *
     * @param location 定位结果
     */
    void onResult(WZLocation location);

    /**
     * 警告和错误
     *
     * @param code
     * @param message
     */
    void onError(int code, String message);
}
