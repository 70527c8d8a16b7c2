/*
 * Starts a PDR session for stubAppKey with debug off, walks three simulated seconds and checks
 * that no log post has arrived before the clock moves 15 s. It then waits up to 10 s of real time
 * for the posts. It checks their API, device id and input fields, and joins their extra fields to
 * look for the PDR lines and for the absence of debug-only lines.
 */
package com.qx.wz.log.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug off: the lines the PDR strategy collects for each PDR output are stored by LogManager and
 * posted through ServerReporter to datamm.mm.invokePDR once its 15 s upload interval is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmLogUploadTest {
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    @Test
    public void sessionAlgorithmLogReachesServer() throws Exception {
        WzPdrManager manager = TestHost.startSession("stubAppKey", "stubAppSecret", "device-2", new TestHost.Listener());

        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            TestHost.walkOneSecond(t0 + i * 1000, i);
        }
        // Three seconds are below the 15 s interval, so nothing may have been posted yet.
        assertTrue(logPosts().isEmpty());
        // Moves the test clock past the upload interval; the real-time wait below then gives the
        // post time to reach the server.
        TestHost.advance(15000);

        long deadline = System.currentTimeMillis() + 10000;
        while (logPosts().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        StringBuilder sent = new StringBuilder();
        for (StubCloudServer.Record r : logPosts()) {
            assertEquals("datamm.mm.invokePDR", r.api);
            assertEquals("device-2", r.fields.get("id"));
            JSONObject input = JSON.parseObject(r.fields.get("input"));
            assertEquals("data", input.getString("mn"));
            assertEquals("pdr", input.getString("sn"));
            // The extra fields of all posts are joined, so the checks below cover every post
            // together.
            sent.append(r.fields.get("extra"));
        }
        // the PDR engine's lines, with no debug tag or $GPEND
        assertTrue(sent.toString(), sent.indexOf("$GPOLY,device-2,") >= 0);
        assertTrue(sent.indexOf("$GPDEB,[PDR]") >= 0);
        // Neither $SERVERTEST nor $GPEND may appear with debug off.
        assertFalse(sent.indexOf("$SERVERTEST") >= 0 || sent.indexOf("$GPEND") >= 0);
        manager.close();
    }

    /** Log posts carry "t":"a" in their input (the PDR parameter fetch does not). */
    private List<StubCloudServer.Record> logPosts() {
        List<StubCloudServer.Record> posts = new ArrayList<>();
        for (StubCloudServer.Record r : cloud.server.records("stubAppKey")) {
            String input = r.fields.get("input");
            // Records without an input field are skipped; the others are parsed and kept when t is
            // a.
            if (input != null && "a".equals(JSON.parseObject(input).getString("t"))) {
                posts.add(r);
            }
        }
        return posts;
    }
}
