/*
 * Starts an AlgoSession with only the drift algorithm, bit 32, under rule "1:32;32:0", and feeds
 * three one-second epochs with HDOP 3.0. It then checks the first posted location carrying bit 32
 * for its filter value and signal-to-noise density. Last, it checks that an OUT_DRIFT status
 * reaches the uploaded cloud logs.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule 1:32;32:0: each fix passes the drift check on its way to the user. */
@RunWith(RobolectricTestRunner.class)
public class DriftStrategyTest {

    @Test
    public void fixesCarryTheDriftCheck() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:32;32:0")) {
            for (int i = 0; i < 3; i++) {
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000", "1", "3.0", "0.0", "90.0");
            }
            WZLocation drift = session.awaitPosted(32, 5000);
            assertNotNull(drift);
            // The fifth feedEpoch argument, 3.0, is the HDOP. Being above 2.5 is what the message
            // ties to filter value 2.
            assertEquals("HDOP above 2.5", 2, drift.getFilter());
            assertEquals("mean GP SNR", 42f, drift.getSignalNoiseDensity(), 0f);
            // The wait runs up to 10 s because logs only appear once the session has uploaded
            // them.
            assertTrue("the engine's statuses reach the manager", session.awaitUploadedCode(StatusCode.OUT_DRIFT.getCode(), 10000));
        }
    }
}
