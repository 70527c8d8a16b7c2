/*
 * Registers two listeners, waits for a location, removes one, then feeds an epoch at 3112.5020,
 * which is 31 + 12.502/60 degrees. The kept listener must see that latitude and the removed one
 * must not.
 */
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
        TestHost.Listener removed = new TestHost.Listener();
        TestHost.Listener kept = new TestHost.Listener();
        WzPdrManager manager = TestHost.openManager("appkey-core", "secret-core", "device-core");
        manager.requestUpdate(removed, null);
        TestHost.awaitStarted(manager, kept, 30000);
        TestHost.feedTrack(2);
        // The removed listener received locations before removeUpdate, so any later silence comes
        // from the removal.
        assertNotNull(removed.awaitLocation(l -> true, 10000));

        manager.removeUpdate(removed);
        TestHost.feedEpoch(12000, "3112.5020", "12130.0000");

        final double lat = 31 + 12.502 / 60;
        assertNotNull(kept.awaitLocation(l -> Math.abs(l.getLatitude() - lat) < 1e-9, 10000));
        // A timeout of 0 idles and checks once. The kept listener already has the position, so the
        // epoch has been delivered by now.
        assertNull(removed.awaitLocation(l -> Math.abs(l.getLatitude() - lat) < 1e-9, 0));
    }
}
