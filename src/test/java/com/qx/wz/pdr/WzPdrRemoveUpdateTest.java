package com.qx.wz.pdr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.qx.wz.location.model.WZConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** removeUpdate drops one listener while the engine keeps serving the others. */
@RunWith(RobolectricTestRunner.class)
public class WzPdrRemoveUpdateTest {

    @Test
    public void removedListenerGetsNothingWhileOthersContinue() throws Exception {
        WZConfig.primaryHost = "127.0.0.1";
        TestHost.bindLocationService();
        TestHost.Listener removed = new TestHost.Listener();
        TestHost.Listener kept = new TestHost.Listener();
        WzPdrManager manager = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "appkey-core", "secret-core", "device-core", "phone"));
        manager.requestUpdate(removed, null);
        manager.requestUpdate(kept, null);
        assertNotNull(kept.awaitStatus(8009, 30000));
        TestHost.feedFix(31.2, 121.5, 1000);
        TestHost.feedEpoch(10000, "3112.5000", "12130.0000");
        TestHost.feedEpoch(11000, "3112.5010", "12130.0000");
        assertNotNull(removed.awaitLocation(l -> true, 10000));

        manager.removeUpdate(removed);
        TestHost.feedEpoch(12000, "3112.5020", "12130.0000");

        final double lat = 31 + 12.502 / 60;
        assertNotNull(kept.awaitLocation(l -> Math.abs(l.getLatitude() - lat) < 1e-9, 10000));
        assertNull(removed.awaitLocation(l -> Math.abs(l.getLatitude() - lat) < 1e-9, 0));
    }
}
