/*
 * Checks that LocalRssiDataMap averages each device's recent signal readings, leaves weak devices
 * out, empties when reported, and forgets devices not heard from lately.
 */
package com.cyrenex.android.common.blebase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocalRssiDataMapTest {

    private static Set<String> entries(String map) {
        // Entries come as "device#rssi" joined by "$" in no fixed order, so they are compared as a
        // set.
        return new HashSet<>(Arrays.asList(map.split("\\$")));
    }

    @Test
    public void averagesRecentSamplesPerDeviceAndDropsWeakAndStaleOnes() throws Exception {
        LocalRssiDataMap map = LocalRssiDataMap.getInstance();
        // Only the last four samples of a device count.
        map.addDeviceRssi("A", -90.0);
        for (int i = 0; i < 4; i++) {
            map.addDeviceRssi("A", -70.0);
        }
        map.addDeviceRssi("B", -60.0);
        map.addDeviceRssi("B", -65.0);
        map.addDeviceRssi("C", -95.0);

        // A averages its last four -70 readings to -70, B's (-60 + -65) / 2 = -62.5 shows as -62,
        // and C at -95 is left out.
        assertEquals(new HashSet<>(Arrays.asList("A#-70", "B#-62")), entries(map.getRssiMap()));
        // A report empties the map.
        assertEquals("", map.getRssiMap());

        map.addDeviceRssi("A", -70.0);
        // A's reading is 5.1 s old at cleanup while B's is new, so only B remains.
        Thread.sleep(5100);
        map.addDeviceRssi("B", -60.0);
        map.removeOldDevices();
        assertEquals("B#-60", map.getRssiMap());
    }
}
