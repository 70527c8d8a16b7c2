/*
 * Under rule "1:16;16:0" the test feeds three epochs with fix quality "0", then two with "1", all
 * at the same position and with the same last two values. It waits for a posFlag 7 location at the
 * GNSS position and sleeps 1.6 s of wall time. It then waits for a posFlag 6 location that keeps
 * the latitude but has moved east with positive speed.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qx.wz.pdr.QxwzLocation;
import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rule 1:16;16:0: the vehicle engine starts at the first fix with a position (after fixes without
 * one), follows GNSS while it is fresh and then dead-reckons along the GNSS course and speed.
 */
@RunWith(RobolectricTestRunner.class)
public class VdrStrategyTest {

    @Test
    public void vehicleFixesFollowGnssThenDeadReckon() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:16;16:0")) {
            for (int i = 0; i < 3; i++) {
                // Fix quality "0" is the case without a position, so these epochs must not start
                // the engine.
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000", "0", "0.9", "19.438", "90.0");
            }
            for (int i = 3; i < 5; i++) {
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000", "1", "0.9", "19.438", "90.0");
            }
            QxwzLocation aided = awaitPosFlag(session, 7);
            assertEquals(31.208333, aided.getLatitude(), 1e-6);
            assertEquals(121.5, aided.getLongitude(), 1e-6);

            // 1600 ms leaves a 100 ms margin over the 1.5 s age limit.
            Thread.sleep(1600); // the last fix ages past 1.5 s
            QxwzLocation reckoned = awaitPosFlag(session, 6);
            assertEquals(31.208333, reckoned.getLatitude(), 1e-6);
            assertTrue("moves east", reckoned.getLongitude() > 121.5 + 1e-5);
            assertTrue(reckoned.getmSpeed() > 0);
        }
    }

    /**
     * Unlike awaitPdr, this returns the oldest location with the flag. It polls for up to 15 s and
     * throws with the statuses seen if none appears.
     */
    private static QxwzLocation awaitPosFlag(AlgoSession session, int posFlag) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            TestHost.advance(50);
            for (QxwzLocation l : session.listener.locations) {
                if (l.getPostFlag() == posFlag) {
                    return l;
                }
            }
        }
        throw new AssertionError("no VDR fix with posFlag " + posFlag + ": " + session.listener.statuses);
    }
}
