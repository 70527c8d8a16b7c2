/*
 * Calls statusToUser and locationToUser directly on WzPdrManagerImpl from the test thread. While
 * each delivery runs, the first listener calls requestUpdate from a new thread and joins it, so
 * the listener set changes mid-delivery. The listener registered after it must still receive both
 * the 8004 status and the location. No looper is idled, so only these direct calls deliver
 * anything.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A listener added from another thread while a status or a fix is delivered leaves the delivery whole. */
@RunWith(RobolectricTestRunner.class)
public class WzPdrDeliveryTest {

    @Test
    public void listenerAddedFromAnotherThreadDuringDelivery() throws Exception {
        WZConfig.primaryHost = "127.0.0.1";
        final WzPdrManagerImpl manager = (WzPdrManagerImpl) TestHost.openManager("appkey-core", "secret-core", "device-core");
        TestHost.Listener adding = new TestHost.Listener() {
            @Override
            public void onStatus(int type, String code, Object payload) {
                // Reacts only to 8004, so the status delivery adds exactly one listener.
                if (type == 8004) {
                    addFromAnotherThread(manager);
                }
            }

            @Override
            public void onLocation(QxwzLocation location) {
                addFromAnotherThread(manager);
            }
        };
        TestHost.Listener last = new TestHost.Listener();
        manager.requestUpdate(adding, null);
        // Registered second, so delivery reaches it only after adding's callback has changed the
        // listener set.
        manager.requestUpdate(last, null);
        ParamEntry status = new ParamEntry();
        status.code = 8004;

        manager.statusToUser(status);
        manager.locationToUser(new WZLocation("gps"));

        assertTrue(last.codes().contains(8004));
        // Exactly one location: the added listeners neither duplicate nor cut this listener's
        // delivery.
        assertEquals(1, last.locations.size());
    }

    private static void addFromAnotherThread(final WzPdrManager manager) {
        Thread thread = new Thread(() -> {
            try {
                manager.requestUpdate(new TestHost.Listener(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        try {
            // join has no timeout, so requestUpdate must return before the delivery continues.
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
