/*
 * Produces request signatures by passing the secret, the method, the flattened parameters and a
 * nonce to native code in the qxsignature library. The library is loaded once, when the class
 * initializes. Both public entry points check the load result and return null instead of calling
 * native methods that could not be bound. Each entry point first validates the key pair; a builder
 * then splits the parameter map into an "extra" value and the remaining pairs before the native
 * call.
 */
package com.qx.wz.wznativeglue;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class WzNativeGlueUtil {

    /**
     * Set only by the static initializer; any Throwable from loading, such as a missing library,
     * leaves it false.
     */
    static boolean loaded ;

    static {
        loaded = true;
        try {
            System.loadLibrary("qxsignature");
        } catch (Throwable t) {
            loaded = false;
            Log.e("QXLOG", "load signature failed");
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String generateSignature(String method, Map<String, String> params, String nonce, String appKey, String appSecret) throws Exception {

        // Blank keys throw even when the library is missing; appKey is only checked here and never
        // reaches native code.
        if ((isBlank(appKey)) || (isBlank(appSecret))) {
            throw new IllegalArgumentException("Invalid appKey or appSecret");
        }

        if (loaded) {
            return buildSignature(method, params, nonce, appSecret);
        } else {
            return null;
        }
    }

    public static String generateSecureSignature(String method, Map<String, String> params, String nonce, String appKey, String appSecret) throws Exception {

        if ((isBlank(appKey)) || (isBlank(appSecret))) {
            throw new IllegalArgumentException("Invalid appKey or appSecret");
        }

        if (loaded) {
            return buildSecureSignature(method, params, nonce, appSecret);
        } else {
            return null;
        }
    }

    private static String buildSignature(String method, Map<String, String> params, String nonce, String appSecret) {
        StringBuilder buffer = new StringBuilder();
        String extra = "";
        // Each non-extra entry is appended as key=value& in the map's iteration order, trailing &
        // included. For {a=1, extra=x, b=2} in that order, the buffer is a=1&b=2& and extra is x,
        // sent as bytes in the platform default charset. A null map gives an empty buffer and an
        // empty extra.
        if (params != null) {
            Iterator<Entry<String, String>> entries = params.entrySet().iterator();
            while (true) {
                if (entries.hasNext()) {
                    Entry<String, String> param = entries.next();
                    if ("extra".equals(param.getKey())) {
                        extra = param.getValue();
                    } else {
                        buffer.append(param.getKey()).append("=").append(param.getValue())
                                .append("&");
                    }
                } else {
                    break;
                }

            }
        }

        return nativeUnknow0(appSecret, method, buffer.toString(), extra.getBytes(), nonce);
    }

    static native String nativeUnknow1(String appSecret, String method, Object params, byte[] extra,
                                       String nonce);

    private static String buildSecureSignature(String method, Map<String, String> params, String nonce, String appSecret) {
        StringBuilder buffer = new StringBuilder();

        String extra = "";
        if (params != null) {
            Iterator<Entry<String, String>> entries = params.entrySet().iterator();

            boolean run = true;
            while (run) {

                if (entries.hasNext()) {

                    Entry<String, String> param = entries.next();

                    if ("extra".equals(param.getKey())) {
                        extra = param.getValue();
                    } else {
                        buffer.append(param.getKey()).append("=").append(param.getValue())
                                .append("&");
                    }
                } else
                    run = false;
            }
        }

        // the whole map is handed to native code; the built buffer is not used here
        return nativeUnknow1(appSecret, method, params, extra.getBytes(), nonce);
    }


    static native String nativeUnknow0(String appSecret, String method, String paramBuffer, byte[] extra,
                                       String nonce);

    /**
     * Null, empty and whitespace-only strings such as "  " all count as blank.
     */
    private static boolean isBlank(String string) {
        if (string == null) {
            return true;
        }

        return "".equals(string.trim());
    }
}
