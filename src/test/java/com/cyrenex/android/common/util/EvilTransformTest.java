/*
 * Checks the WGS84 to GCJ-02 shift for a Location and for a POPLocation. The shifted copies keep
 * provider, time, floor and indoor state, while the inputs are left unchanged.
 */
package com.cyrenex.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.cyrenex.android.common.vo.POPLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvilTransformTest {

    @Test
    public void shiftsLocationAndPopLocationToGcj02() {
        Location wgs = new Location("gps");
        wgs.setLatitude(39.9075);
        wgs.setLongitude(116.3972);
        wgs.setTime(1234L);

        Location gcj = EvilTransform.transform(wgs);
        // The point at 39.9075, 116.3972 moves about 0.0014 north and 0.0062 east.
        assertEquals(39.908903, gcj.getLatitude(), 1e-6);
        assertEquals(116.403443, gcj.getLongitude(), 1e-6);
        assertEquals("gps", gcj.getProvider());
        assertEquals(1234L, gcj.getTime());
        // transform returns a new Location, so the input keeps its WGS84 latitude.
        assertEquals(39.9075, wgs.getLatitude(), 0);

        // Built with floor 3, and the shifted copy is expected to report indoor.
        POPLocation pop = new POPLocation(wgs, 3);
        pop.setOriginalLocation(new Location(wgs));
        POPLocation shifted = EvilTransform.transformPopLocation(pop);
        assertEquals(gcj.getLatitude(), shifted.getLatitude(), 1e-12);
        assertEquals(gcj.getLongitude(), shifted.getLongitude(), 1e-12);
        // The result's original location is shifted too and matches gcj.
        assertEquals(gcj.getLatitude(), shifted.getOriginalLocation().getLatitude(), 1e-12);
        assertTrue(shifted.isInDoor());
        assertEquals(3, shifted.getFloor());
        // The input and its original location are left in WGS84.
        assertEquals(39.9075, pop.getLatitude(), 0);
        assertEquals(116.3972, pop.getOriginalLocation().getLongitude(), 0);
    }
}
