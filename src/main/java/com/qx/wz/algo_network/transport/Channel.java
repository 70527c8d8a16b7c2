package com.qx.wz.algo_network.transport;

/**
 * Transport abstraction held by NetworkManager2; it declares no methods.
 */
public interface Channel {


}
