/*
 * Runs the PDR engine under rule "1:8;8:0" in two scenarios. The first feeds a magnetic reading
 * and a resting accelerometer value of 9.0, and lets three GNSS epochs produce an anchor PDR fix.
 * It then simulates five steps as accelerometer pulses and checks that the walked fix has moved
 * 3.5 m north. The second feeds raw south-west NMEA and checks that both the PDR fix and the first
 * GNSS location keep negative latitude and longitude. awaitPdr picks PDR fixes out of the
 * listener's locations by posFlag 6.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.qx.wz.pdr.QxwzLocation;
import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule 1:8;8:0: GNSS fixes anchor the PDR engine, steps fed through the sensors move its fixes. */
@RunWith(RobolectricTestRunner.class)
public class PdrStrategyTest {

    @Test
    public void stepsMoveThePdrFixes() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:8;8:0")) {
            TestHost.feedSensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
            TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.0f);
            for (int i = 0; i < 3; i++) {
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000");
            }
            // A step count of 0 accepts the first PDR fix, which sits at the GNSS position.
            QxwzLocation anchor = awaitPdr(session, 0, 5000);
            assertEquals(31.208333, anchor.getLatitude(), 1e-6);
            assertEquals(6, anchor.getPostFlag());

            for (int step = 0; step < 5; step++) {
                // Each step is one rise to 11.5 and a return to 9.0, with 160 ms of advance after
                // each, so five steps take 1.6 s.
                TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 11.5f);
                TestHost.advance(160);
                TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.0f);
                TestHost.advance(160);
            }
            QxwzLocation walked = awaitPdr(session, 5, 5000);
            assertEquals(3.5, walked.getStepDistance(), 1e-6);
            assertTrue(walked.getStepSpeed() > 0);
            // 3.5 m north of the anchor
            assertEquals(anchor.getLatitude() + Math.toDegrees(3.5 / 6371000), walked.getLatitude(), 1e-7);
            // An unchanged longitude means the movement was purely north-south.
            assertEquals(anchor.getLongitude(), walked.getLongitude(), 1e-7);
        }
    }

    @Test
    public void southWestFixesKeepTheirSigns() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:8;8:0")) {
            for (int ts = 10000; ts < 13000; ts += 1000) {
                // Four sentences 10 ms apart form one epoch per second, and advance(200) lets each
                // epoch be handled before the next.
                TestHost.feedNmea("$GPGGA,083000.00,3112.5000,S,12130.0000,W,1,08,0.9,10.0,M,0.0,M,,*47", ts);
                TestHost.feedNmea("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,03,07,344,39,04,22,228,45*75", ts + 10);
                TestHost.feedNmea("$GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2*3A", ts + 20);
                TestHost.feedNmea("$GPRMC,083000.00,A,3112.5000,S,12130.0000,W,0.0,0.0,151226,,,A*6C", ts + 30);
                TestHost.advance(200);
            }
            QxwzLocation pdr = awaitPdr(session, 0, 5000);
            assertEquals(-31.208333, pdr.getLatitude(), 1e-6);
            assertEquals(-121.5, pdr.getLongitude(), 1e-6);
            // The earliest delivered location is read as the GNSS fix, so both outputs are checked
            // for the S and W signs.
            QxwzLocation gnss = session.listener.locations.get(0);
            assertEquals(-31.208333, gnss.getLatitude(), 1e-6);
            assertEquals(-121.5, gnss.getLongitude(), 1e-6);
        }
    }

    /** The latest PDR fix (posFlag 6) with at least this many steps. */
    private static QxwzLocation awaitPdr(AlgoSession session, int steps, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            TestHost.advance(20);
            // Scans from newest to oldest so the latest qualifying fix is returned. On timeout,
            // the error lists the statuses the listener saw.
            for (int i = session.listener.locations.size() - 1; i >= 0; i--) {
                QxwzLocation l = session.listener.locations.get(i);
                if (l.getPostFlag() == 6 && l.getStep() >= steps) {
                    return l;
                }
            }
        }
        throw new AssertionError("no PDR fix with " + steps + " steps: " + session.listener.statuses);
    }
}
