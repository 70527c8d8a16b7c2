package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qx.wz.location.model.WZConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A session from the public entry with no server reachable: the SDK runs on its built-in PDR
 * config and passes the GNSS positions of the NMEA epochs through to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class WzPdrSessionTest {

    @Test
    public void requestUpdateStartsAndDeliversNmeaPositions() throws Exception {
        WZConfig.primaryHost = "127.0.0.1";
        TestHost.Listener listener = new TestHost.Listener();
        WzPdrManager manager = TestHost.openManager("appkey-core", "secret-core", "device-core");

        TestHost.awaitStarted(manager, listener, 30000);
        assertEquals(Arrays.asList(8000, 1002, 8009), listener.codes().subList(0, 3));

        TestHost.feedTrack(4);
        final double lastLat = 31 + 12.503 / 60;
        assertNotNull(listener.awaitLocation(l -> Math.abs(l.getLatitude() - lastLat) < 1e-9, 10000));
        // each epoch after the first, at its own GGA position
        List<Double> lats = new ArrayList<Double>();
        for (QxwzLocation l : listener.locations) {
            assertEquals(121.5, l.getLongitude(), 1e-9);
            assertEquals("gps", l.getmProvider());
            if (lats.isEmpty() || lats.get(lats.size() - 1) != l.getLatitude()) {
                lats.add(l.getLatitude());
            }
        }
        assertEquals(3, lats.size());
        assertEquals(31 + 12.501 / 60, lats.get(0), 1e-9);
        assertEquals(31 + 12.502 / 60, lats.get(1), 1e-9);
    }
}
