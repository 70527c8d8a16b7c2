/*
 * Contract for a location SDK's lifecycle: init with an Android context, credentials, a device id,
 * server config and extra params, then save locations and cloud log entries, then stop. Every
 * method may throw any Exception.
 */
package com.qx.wz.sdk.api;

import android.content.Context;

import com.qx.wz.location.model.WZLocation;

import java.util.Map;

public interface LocationSdk {
    void init(Context context, String appKey, String appSecret, String deviceId, Object serverConfig, Map<String, Object> params) throws Exception;

    void saveLocation(WZLocation location) throws Exception;

    void saveCloudLog(String code, String message) throws Exception;

    void stop() throws Exception;
}
