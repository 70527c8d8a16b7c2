/*
 * Runs HttpConnectRequestCallable against a loopback HTTP server on a raw socket, serving one
 * connection at a time. Each answer carries a request counter, so a test can tell a network call
 * from a cache hit. Fields set the status line and the Cache-Control max-age of the next answer.
 * The call helper builds a rest POPMessage keyed into the inhabitants cache and returns the
 * callback's data, code or exception as a string. Two further tests cover a failing body write in
 * RestFormatSupport and closing a flow-counting stream.
 */
package com.cyrenex.android.net.connector;

import static org.junit.Assert.assertEquals;

import com.cyrenex.android.cache.Cache;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.qx.wz.pop.rpc.result.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Cached calls (a fresh answer is served from the cache, an expired one is loaded again), body writing, flow log. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectRequestCallableTest {
    /**
     * Listener on a free loopback port; closing it in tearDown ends the serve loop.
     */
    private ServerSocket socket;
    /**
     * Count of answered requests, which is also the n in each body.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Text written after "max-age=" in the next response; volatile because the server thread reads
     * it.
     */
    private volatile String maxAge;
    private volatile String status = "200 OK";

    @Before
    public void setUp() throws Exception {
        Cache.supportMultiProcess(RuntimeEnvironment.getApplication());
        Cache.setAppCacheFactor(0.001f); // the 5 MiB minimum instead of 1/512 of the disk
        // HttpServer rewrites "Cache-Control" to "Cache-control", which the callable does not
        // find: a raw socket answers with the header as written.
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // A daemon thread, so a server blocked in accept never keeps the JVM running.
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
    }

    private void serve() {
        // Once the socket is closed, accept throws, the exception is swallowed, and this check
        // ends the loop.
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                int length = 0;
                // Reads headers up to the blank line and keeps Content-Length so the request body
                // can be skipped.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:".
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                in.skip(length);
                // The first request answers n = 1, the second n = 2, and so on across a test's
                // calls.
                String body = "{\"code\":0,\"message\":\"ok\",\"data\":{\"n\":" + requests.incrementAndGet() + "}}";
                OutputStream out = s.getOutputStream();
                // An exact Content-Length with Connection: close lets the client read the whole
                // body and then the end of the stream.
                out.write(("HTTP/1.1 " + status + "\r\nCache-Control: max-age=" + maxAge + "\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private String call(String cacheKey) throws Exception {
        // Points the call at the loopback server, with 5000 for both timeouts.
        POPClientPolicy policy = new POPClientPolicy();
        policy.serverHost = "127.0.0.1";
        policy.port = socket.getLocalPort();
        policy.appKey = "cacheAppKey";
        policy.appSecret = "cacheSecret";
        policy.readTimeout = 5000;
        policy.connTimeout = 5000;
        POPMessage msg = new POPMessage("device-1");
        msg.policy = policy;
        msg.name = "algServerConfig";
        msg.protocol = "rest";
        msg.params = new HashMap<String, Object>();
        msg.params.put("deviceId", "device-1");
        // A cache type and key make this a cached call; each test uses its own key, so entries do
        // not cross between tests.
        msg.cacheType = Cache.INHABITANTS_CACHE;
        msg.cacheKey = cacheKey;
        // One-slot array so the anonymous callback can hand back a value that is read right after
        // call() returns.
        final Object[] answer = new Object[1];
        new HttpConnectRequestCallable<Result>(msg, Result.class, new FeedbackCallback<Result>() {
            @Override
            public void feedbackBody(Result body) {
                // Takes the data when present and the result code otherwise, so a status without
                // data shows as its code.
                answer[0] = body.getData() != null ? body.getData() : body.getCode();
            }

            @Override
            public void failed(Exception e) {
                answer[0] = e;
            }
        }, "test").call();
        // String.valueOf turns a missing answer into "null" rather than throwing.
        return String.valueOf(answer[0]);
    }

    @Test
    public void freshAnswerComesFromCacheAndExpiredOneIsReloaded() throws Exception {
        maxAge = "600";
        // max-age 600 keeps the first answer fresh, so the second call is served from the cache
        // and the server sees one request.
        assertEquals("{\"n\":1}", call("fresh"));
        assertEquals("{\"n\":1}", call("fresh"));
        assertEquals(1, requests.get());

        maxAge = "0";
        assertEquals("{\"n\":2}", call("expired"));
        // The pause lets time pass beyond the zero-second lifetime, so this call reloads and gets
        // n = 3.
        Thread.sleep(20);
        assertEquals("{\"n\":3}", call("expired"));
        assertEquals(3, requests.get());
    }

    @Test
    public void maxAgeIsInSecondsAndMayBeFollowedByOtherDirectives() throws Exception {
        maxAge = "1, private";
        // Only the leading 1 counts, as seconds: read as milliseconds, the entry would expire
        // during the 20 ms sleep and the second call would return n = 2.
        assertEquals("{\"n\":1}", call("seconds"));
        Thread.sleep(20);
        assertEquals("{\"n\":1}", call("seconds"));
    }

    @Test
    public void notFoundReachesTheCallerOfACachedCall() throws Exception {
        status = "404 Not Found";
        // Expects "404" from the callback rather than an exception's text or a cached value.
        assertEquals("404", call("missing"));
    }

    @Test(expected = IOException.class)
    public void failedWriteOfTheBodyIsReported() throws Exception {
        POPMessage msg = new POPMessage("device-1");
        msg.params = new HashMap<String, Object>();
        msg.params.put("deviceId", "device-1");
        // Every byte written throws, so serialize must let the IOException through for the
        // expected exception to be seen.
        new RestFormatSupport().serialize(msg, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
    }

    @Test
    public void flowLogSwitchedOnAfterLoadDoesNotBreakClose() throws Exception {
        // The static switch is turned on after the class has loaded, and the finally turns it off
        // again for the other tests.
        NetworkFlowStat.LOG_NETWORKFLOW_COUNT = true;
        try {
            // Wraps a one-byte stream and closes it at once; passing means close did not throw.
            new NetworkFlowStat.InputStreamWrapper(new ByteArrayInputStream(new byte[1])).close();
        } finally {
            NetworkFlowStat.LOG_NETWORKFLOW_COUNT = false;
        }
    }
}
