/*
 * Runs a session with rule "1:64;64:0", feeds three epochs at 3112.5000 N and 12130.0000 E, and
 * waits for a posted location with bit 64 in its solution type.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule 1:64;64:0: the engine class the config names is loaded and its output handed on. */
@RunWith(RobolectricTestRunner.class)
public class MapMatchStrategyTest {

    @Test
    public void namedEngineOutputReachesTheUser() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:64;64:0")) {
            for (int i = 0; i < 3; i++) {
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000");
            }
            WZLocation matched = session.awaitPosted(64, 5000);
            assertNotNull(matched);
            // 3112.5000 is 31 degrees and 12.5 minutes: 31 + 12.5/60 = 31.208333. The engine's
            // output keeps the GNSS latitude.
            assertEquals(31.208333, matched.getLatitude(), 1e-6);
        }
    }
}
