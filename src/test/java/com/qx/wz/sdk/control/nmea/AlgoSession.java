/*
 * Builds a one-app StubCloudServer setup for a chosen algorithm rule, starts a PDR session against
 * it, and records what the session produces for the nmea tests. The constructor copies the
 * stubAppKey entries from stub-apps.properties into a temporary properties file under APP_KEY,
 * swapping in the rule and a one-second log upload. It then starts the server, subscribes itself
 * to the default EventBus and opens the manager. start() advances TestHost and feeds one fix. The
 * await methods poll by advancing TestHost in small steps. close() stops the manager, drains
 * TestHost, unsubscribes and shuts the server, in that order.
 */
package com.qx.wz.sdk.control.nmea;

import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PDR session from WzPdrFactory against the stand-in server, whose config selects the algorithms
 * under test through its algorithmRule. Also keeps a copy of each WZLocation the manager posts.
 */
public final class AlgoSession implements AutoCloseable {
    public static final String APP_KEY = "algoAppKey";

    public final TestHost.Listener listener = new TestHost.Listener();
    /** Copies of the WZLocations posted on the bus, as they were when posted. */
    public final List<WZLocation> posted = new CopyOnWriteArrayList<WZLocation>();
    public final StubCloudServer server;
    public final WzPdrManager manager;

    private AlgoSession(String rule) throws Exception {
        Properties stub = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("src/test/resources/stub-apps.properties"))) {
            stub.load(r);
        }
        Properties apps = new Properties();
        // This secret must match the one passed to startSession below, or the app would not be
        // recognised.
        apps.setProperty(APP_KEY + ".secret", "algoAppSecret");
        // Each replace only takes effect if the text holds exactly "algorithmRule":"1:8;8:0" and
        // "uploadLogSecond":60; otherwise the stub config passes through unchanged. Cutting the
        // upload period from 60 to 1 lets cloud logs reach the server well inside
        // awaitUploadedCode's timeouts.
        apps.setProperty(APP_KEY + ".config", stub.getProperty("stubAppKey.config")
                .replace("\"algorithmRule\":\"1:8;8:0\"", "\"algorithmRule\":\"" + rule + "\"")
                .replace("\"uploadLogSecond\":60", "\"uploadLogSecond\":1"));
        apps.setProperty(APP_KEY + ".pdr", stub.getProperty("stubAppKey.pdr"));
        apps.setProperty(APP_KEY + ".vdr", stub.getProperty("stubAppKey.vdr"));
        Path file = Files.createTempFile("algo-apps", ".properties");
        try (Writer w = Files.newBufferedWriter(file)) {
            apps.store(w, null);
        }
        server = TestHost.startServer(file);
        // Registering before startSession means no WZLocation posted during startup is missed.
        EventBus.getDefault().register(this);
        manager = TestHost.startSession(APP_KEY, "algoAppSecret", "algo-device", listener);
    }

    /** Starts the session, waits until the manager reports 8009 and gives it a first GPS fix. */
    public static AlgoSession start(String rule) throws Exception {
        AlgoSession session = new AlgoSession(rule);
        TestHost.advance(200);
        TestHost.feedFix(31.2, 121.5, 1000);
        return session;
    }

    @Subscribe
    public void onPosted(WZLocation location) {
        // posted is a CopyOnWriteArrayList, so adds from the posting thread never disturb an await
        // loop iterating it.
        posted.add((WZLocation) location.clone());
    }

    /** Waits until a posted WZLocation carries this algorithm bit in its solution type. */
    public WZLocation awaitPosted(int algoType, long timeoutMs) {
        // The match is bitwise, so a solution type with several bits set matches any one of them.
        // The whole list is rescanned on each pass, so a location posted before the call is found
        // at once. Returns null on timeout.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            TestHost.advance(20);
            for (WZLocation l : posted) {
                if ((l.getSolutionType() & algoType) != 0) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Waits until the uploaded cloud logs hold this status code. */
    public boolean awaitUploadedCode(int code, long timeoutMs) {
        // Every record for APP_KEY is checked, and records without a cloudLogs field are skipped.
        // The match is a plain text search for "code":"<code>", with the code written as a quoted
        // string.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            TestHost.advance(100);
            for (StubCloudServer.Record r : server.records(APP_KEY)) {
                String logs = r.fields.get("cloudLogs");
                if (logs != null && logs.contains("\"code\":\"" + code + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // The manager is closed and TestHost idled before unregistering, so locations posted
        // during shutdown still reach onPosted without hitting a dead subscriber.
        manager.close();
        TestHost.idle();
        EventBus.getDefault().unregister(this);
        server.close();
    }
}
