package com.qx.wz.algo_network.transport;

/**
 * Marker type for the listener NetworkManager2 keeps; it declares no methods.
 */
public interface Connectable {
}
