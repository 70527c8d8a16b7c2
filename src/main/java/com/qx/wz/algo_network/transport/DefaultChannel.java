package com.qx.wz.algo_network.transport;

/**
 * Channel that ConnectionManager installs by default; it adds no members of its own.
 */
public final class DefaultChannel implements Channel {
}
