/*
 * Eager singleton: the one instance is made at class load, and the private constructor prevents
 * any other.
 */
package com.qx.wz.algo_network.transport;

/**
 * Process-wide status holder shared by every Connection.
 */
public final class ConnectionStatus {

    private static final ConnectionStatus sInstance = new ConnectionStatus();

    private ConnectionStatus() {
    }

    public static ConnectionStatus getInstance() {
        return sInstance;
    }
}
