/*
 * Keeps, for one host and port, the Connection it builds for them, the channel and listener it
 * uses and a timeout, all set once in the constructor; started is the only field that changes
 * afterwards.
 */
package com.qx.wz.algo_network.transport;

import java.util.HashMap;
import java.util.Map;

public final class ConnectionManager {

    private static Map<Connection, Boolean> connections = new HashMap<>();

    private boolean started;  //连接是否已经启动
    private Connection connection;
    private Channel channel;
    private String host;
    private int port;
    private long timeoutMs;
    private Connectable listener;

    /**
     * Creates its own Connection, the default channel and the default listener; the timeout is
     * fixed at 5000 ms.
     */
    public ConnectionManager(String host, int port) {
        timeoutMs = 5000;
        this.connection = new Connection();
        connection.setPort(port);
        connection.setHost(host);
        this.host = host;
        this.port = port;
        //默认都用内部的实现
        channel = new DefaultChannel();
        listener = new DefaultConnectable();
    }

    /**
     * Only sets the started flag; it opens no connection itself.
     */
    public final void start() {
        //has started
        started = true;
    }
}
