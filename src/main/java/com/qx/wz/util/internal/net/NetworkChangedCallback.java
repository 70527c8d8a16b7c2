/*
 * Single abstract method, so it can be implemented with a lambda.
 */
package com.qx.wz.util.internal.net;

/**
 * Told by NetworkManager when the network becomes available or unavailable.
 */
public interface NetworkChangedCallback {
    void onNetworkChanged(boolean available);
}
