/*
 * Every field is public and mutable except deviceId, which the constructor fixes and deviceId()
 * reads.
 */
package com.cyrenex.android.net;

import java.util.Map;

/**
 * One API call: resource name, protocol, parameters and cache settings (cacheType 0: no cache).
 */
public class POPMessage {
    public POPClientPolicy policy;
    public POPClient client;
    public String name;
    public String protocol;
    public Map<String, Object> params;
    public int cacheType;
    public String cacheKey;
    private final String deviceId;

    public POPMessage(String deviceId) {
        this.deviceId = deviceId;
    }

    public String deviceId() {
        return deviceId;
    }
}
