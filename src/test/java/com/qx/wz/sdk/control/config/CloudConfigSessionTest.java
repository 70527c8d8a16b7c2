/*
 * Runs a full cloud session through TestHost for the ruleAppKey app and checks what the served
 * config turns on. It opens a manager, waits for status 1003, then steps TestHost until
 * DebugUtil.algoMask is set and the StubCloudServer has recorded a PDR parameter fetch. The served
 * rule must set both bits 8 and 32. The fetch must carry the session's device id and an extra
 * field starting with $GPSYS.
 */
package com.qx.wz.sdk.control.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First requestUpdate: the served config's algorithm rule picks the algorithms; PDR fetches its parameters. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigSessionTest {
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    /**
     * Scans the server records for ruleAppKey in order and returns the first invokePDR call whose
     * input contains "sn":"pdr". It returns null until that call has arrived, which the wait loop
     * below relies on.
     */
    private StubCloudServer.Record pdrFetch() {
        for (StubCloudServer.Record r : cloud.server.records("ruleAppKey")) {
            if (r.api.equals("datamm.mm.invokePDR") && r.fields.get("input").contains("\"sn\":\"pdr\"")) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void servedRuleStartsItsAlgorithmsAndPdrGetsItsParameters() throws Exception {
        TestHost.addSensors();
        TestHost.Listener listener = new TestHost.Listener();
        TestHost.openManager("ruleAppKey", "ruleAppSecret", "device-rule").requestUpdate(listener, null);

        assertNotNull(listener.awaitStatus(1003, 15000));
        long deadline = System.currentTimeMillis() + 15000;
        // Both conditions are polled because the mask and the fetch appear independently. The loop
        // gives up after 15 s of wall time, and the asserts below then fail.
        while ((DebugUtil.algoMask == 0 || pdrFetch() == null) && System.currentTimeMillis() < deadline) {
            TestHost.advance(100);
            Thread.sleep(20);
        }
        // rule "1:8,32;8:0": drift (32) runs next to PDR (8); the built-in rule has no drift
        assertEquals(8 | 32, DebugUtil.algoMask & (8 | 32));
        StubCloudServer.Record fetch = pdrFetch();
        assertNotNull(fetch);
        assertEquals("device-rule", fetch.deviceId);
        assertTrue(fetch.fields.get("extra").startsWith("$GPSYS,"));
        // 1002 is the refused-appKey status, so its absence shows the appKey check passed on this
        // session.
        assertFalse(listener.codes().contains(1002));
    }
}
