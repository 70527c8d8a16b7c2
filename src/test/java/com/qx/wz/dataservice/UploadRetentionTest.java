/*
 * Checks that stored waypoints, cloud logs and network flows survive failed uploads and are
 * deleted after a successful one. A first WzDataServiceHelper under busyAppKey saves one row of
 * each kind into the shared WzDBHelper database, and the test waits for three failure debug
 * events. A second helper under uploadAppKey then uploads the same rows. Their content, including
 * the original app key, is read from what the server recorded for uploadAppKey, while a flow of an
 * older track that was not sent stays stored.
 */
package com.qx.wz.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.externals.WzDataServiceHelper;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.stubs.server.StubCloudServer;
import com.qx.wz.util.internal.CommonUtils;
import com.qx.wz.util.internal.net.NetworkManager;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stored rows stay while the server fails the uploads (busyAppKey answers 500) and leave the
 * local database once an upload succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRetentionTest {
    /**
     * Started fresh for each test in setUp and closed in tearDown.
     */
    private StubCloudServer server;
    private Context context;

    /** Counts the uploaders' "... failed" debug lines. */
    public static class Failures {
        /**
         * Opens after the third matching event; the events may come from any uploader, so the
         * count does not show which uploads failed.
         */
        final CountDownLatch latch = new CountDownLatch(3);

        @Subscribe
        public void onEvent(MessageEvent event) {
            // Type 1 with a message containing failed marks an upload failure; other events posted
            // on the same bus are ignored.
            if (event.getType() == 1 && event.getMessage().contains("failed")) {
                latch.countDown();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        context = RuntimeEnvironment.getApplication();
        NetworkManager.init(context);
        WZHttpUtil.setApiName("device-2");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void rowsStayAfterFailedUploadAndLeaveAfterSuccess() throws Exception {
        ServerConfig config = new ServerConfig();
        // One-second intervals for locations and logs, so both uploaders try within the first
        // seconds of each helper.
        config.setUploadLocationSecond(1);
        config.setUploadLogSecond(1);
        WzDBHelper db = WzDBHelper.getInstance(context);
        // The OUT_NTRIP flow posted below is read back under this id, so the helper must store its
        // flows under the same track id that generateTrackId gives here.
        long trackId = CommonUtils.generateTrackId();
        // Track 5 holds 7 bytes of IN traffic, which the end of the test expects to find still
        // stored.
        db.insertNetworkFlow("busyAppKey", "device-2", 5L, "IN", 7, null); // an older track's flow

        Failures failures = new Failures();
        // Registered before the helper starts so that no failure event is missed.
        PopEventBus.getDefault().register(failures);
        WzDataServiceHelper busy = start("busyAppKey", "busyAppSecret", config);
        WZLocation fix = new WZLocation("gps");
        fix.setLatitude(31.5);
        fix.setLongitude(121.5);
        busy.saveLocation(fix);
        busy.saveCloudLog("8009", "started");
        // Reported as 100 bytes of OUT_NTRIP traffic, which the helper stores as a network flow of
        // the current track.
        PopEventBus.getDefault().post(new MessageEvent(11, "OUT_NTRIP", "100"));
        // Runs the main looper for one second of test time so that work the helper posted there is
        // carried out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits up to 20 s of real time for three failures; by then one row of each kind must
        // still be in the database.
        assertTrue(failures.latch.await(20, TimeUnit.SECONDS));
        assertEquals(1, db.selectWaypoints(60).size());
        assertEquals(1, db.selectCloudLogs(60).size());
        assertEquals(100, db.countFlowSize(trackId, "OUT_NTRIP"));
        // Stopped before the second helper starts, so that afterwards only uploadAppKey's uploads
        // reach the server.
        busy.stop();

        // The same rows go out through a working app, then leave the database.
        WzDataServiceHelper helper = start("uploadAppKey", "uploadAppSecret", config);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls until all three kinds are gone or 20 s pass; the assertions that follow then
        // report whatever remained.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(db.selectWaypoints(60).isEmpty() && db.selectCloudLogs(60).isEmpty()
                && db.countFlowSize(trackId, "OUT_NTRIP") == 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, db.selectWaypoints(60).size());
        assertEquals(0, db.selectCloudLogs(60).size());
        assertEquals(0, db.countFlowSize(trackId, "OUT_NTRIP"));
        assertEquals(7, db.countFlowSize(5L, "IN")); // not sent, so kept

        // The waypoint still carries busyAppKey in its ak field although it was sent under
        // uploadAppKey.
        JSONObject waypoint = row("uploadWaypoints", "waypoints");
        assertEquals(31.5, waypoint.getDoubleValue("lat"), 1e-9);
        assertEquals("busyAppKey", waypoint.getString("ak"));
        JSONObject log = row("uploadCloudLogs", "cloudLogs");
        assertEquals("8009", log.getString("code"));
        assertEquals("started", log.getString("message"));
        boolean ntrip = false;
        // Flows may arrive in several rows; the |= keeps the flag true once any row is the
        // 100-byte OUT_NTRIP flow.
        for (Object flow : JSON.parseArray(record("uploadNetworkFlows").fields.get("networkFlows"))) {
            ntrip |= "OUT_NTRIP".equals(((JSONObject) flow).getString("category"))
                    && ((JSONObject) flow).getLongValue("flowSize") == 100;
        }
        assertTrue(ntrip);
        helper.stop();
    }

    private WzDataServiceHelper start(String appKey, String secret, ServerConfig config) throws Exception {
        WzDataServiceHelper helper = new WzDataServiceHelper();
        // The extra map sets algo_type to the PDR module type, and the device id matches the one
        // given to WZHttpUtil in setUp.
        helper.init(context, appKey, secret, "device-2", config, Collections.<String, Object>singletonMap("algo_type", ModuleType.PDR));
        return helper;
    }

    private StubCloudServer.Record record(String api) {
        // Returns the first recorded call of api under uploadAppKey, so later calls of the same
        // api are not looked at.
        for (StubCloudServer.Record r : server.records("uploadAppKey")) {
            if (api.equals(r.api)) {
                return r;
            }
        }
        throw new AssertionError(api + " not received");
    }

    private JSONObject row(String api, String field) {
        List<JSONObject> rows = JSON.parseArray(record(api).fields.get(field), JSONObject.class);
        // Exactly one row is required, so an upload that sent the row twice or carried another row
        // fails here.
        assertEquals(1, rows.size());
        return rows.get(0);
    }
}
