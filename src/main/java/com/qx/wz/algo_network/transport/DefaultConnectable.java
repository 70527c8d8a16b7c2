package com.qx.wz.algo_network.transport;

/**
 * Listener that NetworkManager2 installs by default; it adds no members of its own.
 */
public final class DefaultConnectable implements Connectable {
}
