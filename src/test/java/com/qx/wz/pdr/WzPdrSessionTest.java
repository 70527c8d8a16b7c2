/*
 * Runs a full session through TestHost's JUnit rule and the public factory with a wrong secret. It
 * checks the first three status codes and that the SDK keeps its built-in algorithm rule. It then
 * feeds four NMEA epochs and checks that each delivered position is a "gps" location at an epoch's
 * GGA latitude and the fix's longitude.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qx.wz.sdk.config.SdkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A session from the public entry of a registered app with a wrong secret: the server refuses its
 * signature (1002), the SDK runs on its built-in PDR config and passes the GNSS positions of the
 * NMEA epochs through to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class WzPdrSessionTest {
    /**
     * Starts the server before each test and closes it afterwards.
     */
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    @Test
    public void requestUpdateStartsAndDeliversNmeaPositions() throws Exception {
        TestHost.Listener listener = new TestHost.Listener();
        WzPdrManager manager = TestHost.openManager("ruleAppKey", "wrongSecret", "device-core");

        TestHost.awaitStarted(manager, listener, 30000);
        assertEquals(Arrays.asList(8000, 1002, 8009), listener.codes().subList(0, 3));
        // the built-in rule, not the served "1:8,32;8:0"
        assertEquals("1:8;8:0", SdkManager.getInstance(TestHost.app()).getConfig().getAlgorithmRule());

        TestHost.feedTrack(4);
        // feedTrack(4) sends 3112.5000 to 3112.5030. The last one is 31 + 12.503/60 degrees.
        final double lastLat = 31 + 12.503 / 60;
        assertNotNull(listener.awaitLocation(l -> Math.abs(l.getLatitude() - lastLat) < 1e-9, 10000));
        // each epoch after the first, at its own GGA position
        List<Double> lats = new ArrayList<Double>();
        for (QxwzLocation l : listener.locations) {
            assertEquals(121.5, l.getLongitude(), 1e-9);
            assertEquals("gps", l.getmProvider());
            // Collapses consecutive equal latitudes into one entry, so repeated deliveries of one
            // position count once.
            if (lats.isEmpty() || lats.get(lats.size() - 1) != l.getLatitude()) {
                lats.add(l.getLatitude());
            }
        }
        // Three distinct latitudes, from epochs 1 to 3. Epoch 0 yields none.
        assertEquals(3, lats.size());
        assertEquals(31 + 12.501 / 60, lats.get(0), 1e-9);
        assertEquals(31 + 12.502 / 60, lats.get(1), 1e-9);
    }
}
