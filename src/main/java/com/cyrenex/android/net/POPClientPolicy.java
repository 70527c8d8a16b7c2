/*
 * Plain public fields: server host and port, app key and secret, read and connect timeouts, and a
 * cache refresh flag.
 */
package com.cyrenex.android.net;

/**
 * Where and how a POP call is sent.
 */
public class POPClientPolicy {
    public String serverHost;
    public int port;
    public String appKey;
    public String appSecret;
    public int readTimeout;
    public int connTimeout;
    public boolean refreshCache;
}
