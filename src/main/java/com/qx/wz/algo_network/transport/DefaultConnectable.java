package com.qx.wz.algo_network.transport;

/**
 * Listener that ConnectionManager installs by default; it adds no members of its own.
 */
public final class DefaultConnectable implements Connectable {
}
