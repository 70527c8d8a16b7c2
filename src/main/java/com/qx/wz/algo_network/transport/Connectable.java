package com.qx.wz.algo_network.transport;

/**
 * Marker type for the listener ConnectionManager keeps; it declares no methods.
 */
public interface Connectable {
}
