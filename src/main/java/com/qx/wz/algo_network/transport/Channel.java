package com.qx.wz.algo_network.transport;

/**
 * Transport abstraction held by ConnectionManager; it declares no methods.
 */
public interface Channel {


}
