/*
 * Holds per-connection settings and buffers: a host and port set through setters, an 8192-byte
 * read buffer, a synchronized list of pending ByteBuffers and a response queue that holds at most
 * one byte array. The constructor numbers each instance from a static counter and fills a table
 * from state codes to readable names. stateFlags starts at flagBit0.
 */
package com.qx.wz.algo_network.transport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class Connection {

    private volatile int state = 0;
    private String host;
    private int port;
    private long timeoutMs = 5000;
    private int instanceId;
    private static int instanceCount;

    private byte[] buffer = new byte[8192];

    private List<ByteBuffer> pending;

    private LinkedBlockingQueue<byte[]> responseQueue;

    private ConnectionStatus status;

    // 连接状态 -> 状态名
    private Map<Integer, String> stateNames = new HashMap<>();

    public Connection() {
        // Post-increment, so the first Connection gets id 0 and the next one gets 1.
        instanceId = instanceCount++;
        pending = Collections.synchronizedList(new ArrayList<ByteBuffer>());
        status = ConnectionStatus.getInstance();
        stateNames.put(0, "no connection");
        stateNames.put(1, "pause");
        stateNames.put(2, "connection");
        stateNames.put(10, "connectioned");
        stateNames.put(11, "sending");
        stateNames.put(12, "reading");
        // With capacity 1, a second response cannot be queued until the first one is taken.
        responseQueue = new LinkedBlockingQueue<>(1);
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final void setHost(String host) {
        this.host = host;
    }


    private final long flagBit0 = 1L;
    private volatile long stateFlags = flagBit0;
    private final long flagBit1 = 2L;
    private final long flagBit2 = 4L;
    private final long flagBit3 = 8L;
    private final long flagBit4 = 16L;
    private final long flagBit5 = 32L;
    private final long flagBit6 = 64L;
    private final long flagBit7 = 128L;
    private final long flagBit8 = 256L;
}
