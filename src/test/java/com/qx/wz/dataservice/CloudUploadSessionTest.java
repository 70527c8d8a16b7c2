/*
 * Drives one PDR session for uploadAppKey by feeding three one-second epochs of fixes and NMEA
 * sentences through TestHost, then reads back what StubCloudServer recorded. awaitRows gathers the
 * JSON rows of every recorded call of one API for the app key. It advances the test clock in 200
 * ms steps until a predicate holds or 20 s of real time pass. Waypoints are checked first because
 * their track id is the value the cloud logs and network flows must carry.
 */
package com.qx.wz.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * A PDR session's locations, status codes and network flow reach the stand-in server
 * (uploadAppKey: uploads every second, status codes with their message texts).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadSessionTest {
    /**
     * Used both as the session's app key and as the key under which the server's records are read,
     * so every upload asserted below is looked up by it.
     */
    private static final String APP = "uploadAppKey";
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    @Test
    public void sessionUploadsLocationsStatusCodesAndNetworkFlow() throws Exception {
        WzPdrManager manager = TestHost.startSession(APP, "uploadAppSecret", "device-1", new TestHost.Listener());

        // One fix and one NMEA epoch per second, 0.001 degrees (111 m) apart: each passes the
        // distance rule. The first epoch only teaches the filter the epoch's sentences.
        long t0 = System.currentTimeMillis();
        // Declared outside the loop so the last epoch's RMC sentence can be matched against the
        // uploaded NMEA status message.
        String rmc = null;
        for (int i = 0; i < 3; i++) {
            long ts = t0 + i * 1000;
            // Builds the NMEA latitude in degrees and minutes: i = 1 gives 0.06 formatted as
            // 00.0600, so 3100.0600, which is 31 degrees 0.06 minutes, or 31.001 degrees, matching
            // the fix fed on the next line.
            String lat = String.format(Locale.ROOT, "31%07.4f", i * 0.06);
            rmc = "$GPRMC,023000.00,A," + lat + ",N,12100.0000,E,0.0,0.0,151226,,,A*6C";
            TestHost.feedFix(31.0 + i * 0.001, 121.0, ts);
            TestHost.feedNmea("$GPGGA,023000.00," + lat + ",N,12100.0000,E,1,08,0.9,10.0,M,0.0,M,,*47", ts);
            // GSV, GSA and RMC are stamped 10, 20 and 30 ms after the fix, so they follow the GGA
            // within the same second in this order.
            TestHost.feedNmea("$GPGSV,1,1,04,01,40,083,46,02,17,308,41,03,07,344,39,04,22,228,45*75", ts + 10);
            TestHost.feedNmea("$GPGSA,A,3,01,02,03,04,,,,,,,,,1.5,0.9,1.2*3A", ts + 20);
            TestHost.feedNmea(rmc, ts + 30);
            // Advances the test clock by the second that separates epochs, so the per-second
            // uploader comes due between them.
            TestHost.advance(1000);
        }

        // Two rows are expected, not three: the fix at 31.000 yields no waypoint, and the next two
        // arrive at 31.001 and 31.002.
        List<JSONObject> waypoints = awaitRows("uploadWaypoints", "waypoints", rows -> rows.size() >= 2);
        // The first waypoint's track id becomes the reference that every later waypoint, log and
        // flow row must carry.
        long trackId = waypoints.get(0).getLongValue("tid");
        assertEquals(31.001, waypoints.get(0).getDoubleValue("lat"), 1e-9);
        assertEquals(31.002, waypoints.get(1).getDoubleValue("lat"), 1e-9);
        for (JSONObject w : waypoints) {
            assertEquals(APP, w.getString("ak"));
            assertEquals("device-1", w.getString("did"));
            assertEquals(trackId, w.getLongValue("tid"));
            assertEquals(121.0, w.getDoubleValue("lon"), 1e-9);
            assertEquals("gps", w.getString("ps"));
        }

        String nmeaCode = String.valueOf(StatusCode.ST_UPLOAD_NMEA.getCode());
        // An effectively final copy of rmc, which the loop reassigns and which therefore cannot be
        // captured by the lambda below.
        String lastRmc = rmc;
        // Waits until a row with code 8009 and an ST_UPLOAD_NMEA row whose message is exactly the
        // last RMC sentence have both arrived, in any of the uploadCloudLogs calls.
        List<JSONObject> logs = awaitRows("uploadCloudLogs", "cloudLogs",
                rows -> has(rows, "code", "8009") && rows.stream().anyMatch(
                        r -> nmeaCode.equals(r.getString("code")) && lastRmc.equals(r.getString("message"))));
        for (JSONObject log : logs) {
            assertEquals(APP, log.getString("appKey"));
            assertEquals(trackId, log.getLongValue("trackId"));
            assertEquals("ANDROID_PDR_SDK", log.getString("sdkType"));
        }

        // The uploads themselves are counted: bytes sent and received per direction.
        List<JSONObject> flows = awaitRows("uploadNetworkFlows", "networkFlows",
                rows -> has(rows, "category", "IN") && has(rows, "category", "OUT"));
        for (JSONObject flow : flows) {
            assertEquals(trackId, flow.getLongValue("trackId"));
            assertEquals("device-1", flow.getString("deviceId"));
            assertTrue(flow.getLongValue("flowSize") > 0);
        }
        manager.close();
    }

    /**
     * True when at least one row's string value for key equals value; a row without the key gives
     * null and does not match.
     */
    private static boolean has(List<JSONObject> rows, String key, String value) {
        return rows.stream().anyMatch(r -> value.equals(r.getString(key)));
    }

    /** Rows of all calls of api so far, advancing the clock until they satisfy done. */
    private List<JSONObject> awaitRows(String api, String field, Predicate<List<JSONObject>> done) throws InterruptedException {
        // The deadline is real time, not test-clock time, so a slow run still gets up to 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            // Every recorded call is reread on each pass, so rows from earlier calls are counted
            // again together with new ones.
            for (StubCloudServer.Record r : cloud.server.records(APP)) {
                if (api.equals(r.api)) {
                    rows.addAll(JSON.parseArray(r.fields.get(field), JSONObject.class));
                }
            }
            // Once the deadline passes, the predicate is tested a last time through assertTrue,
            // whose message lists the api and the rows seen, so a timeout fails instead of
            // returning partial rows.
            if (done.test(rows) || System.currentTimeMillis() > deadline) {
                assertTrue(api + ": " + rows, done.test(rows));
                return rows;
            }
            // Moves the test clock 200 ms so scheduled uploads come due, then sleeps 50 ms of real
            // time so the upload threads can reach the server.
            TestHost.advance(200);
            Thread.sleep(50);
        }
    }
}
