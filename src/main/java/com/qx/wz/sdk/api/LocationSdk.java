package com.qx.wz.sdk.api;

import android.content.Context;

import com.qx.wz.location.model.WZLocation;

import java.util.Map;

/**
 * Contract for a location SDK. Every method may throw any Exception, so callers must catch
 * broadly.
 */
public interface LocationSdk {
    void init(Context context, String apiKey, String productId, String mobileType, Object key, Map<String, Object> map) throws Exception;

    void setListener(WZLocation newListener) throws Exception;

    void authenticate(String id, String sso) throws Exception;

    void stop() throws Exception;
}
