package com.qx.wz.log.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pdr.QxwzInitParam;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrFactory;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug off: the lines the PDR strategy collects for each PDR output are stored by LogManager and
 * posted through ServerReporter to datamm.mm.invokePDR once its 15 s upload interval is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmLogUploadTest {
    private StubCloudServer server;

    @Before
    public void setUp() throws Exception {
        server = StubCloudServer.start(Paths.get("src/test/resources/stub-apps.properties"));
        WZConfig.primaryHost = "127.0.0.1";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void sessionAlgorithmLogReachesServer() throws Exception {
        TestHost.bindLocationService();
        TestHost.addSensors();
        WzPdrManager manager = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "stubAppKey", "stubAppSecret", "device-2", "phone"));
        TestHost.Listener listener = new TestHost.Listener();
        manager.requestUpdate(listener, null);
        assertNotNull(listener.awaitStatus(8009, 20000));

        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            TestHost.feedFix(31.0 + i * 0.001, 121.0, t0 + i * 1000);
            TestHost.feedEpoch(t0 + i * 1000, String.format("31%07.4f", i * 0.06), "12100.0000");
            for (int k = 0; k < 40; k++) {
                TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0.5f * (k % 5), 0.1f, 9.8f + (k % 3));
                TestHost.feedSensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 5f, -40f);
                TestHost.feedSensor(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0f);
                TestHost.advance(20);
            }
        }
        assertTrue(logPosts().isEmpty());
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
            sent.append(r.fields.get("extra"));
        }
        // the PDR engine's lines, with no debug tag or $GPEND
        assertTrue(sent.toString(), sent.indexOf("$GPOLY,device-2,") >= 0);
        assertTrue(sent.indexOf("$GPDEB,[PDR]") >= 0);
        assertFalse(sent.indexOf("$SERVERTEST") >= 0 || sent.indexOf("$GPEND") >= 0);
        manager.close();
    }

    /** Log posts carry "t":"a" in their input (the PDR parameter fetch does not). */
    private List<StubCloudServer.Record> logPosts() {
        List<StubCloudServer.Record> posts = new ArrayList<>();
        for (StubCloudServer.Record r : server.records("stubAppKey")) {
            String input = r.fields.get("input");
            if (input != null && "a".equals(JSON.parseObject(input).getString("t"))) {
                posts.add(r);
            }
        }
        return posts;
    }
}
