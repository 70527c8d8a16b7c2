/*
 * Checks that a WzOutLocation survives Java object serialization, keeping both its own longitude
 * and the latitude of its embedded original Location.
 */
package com.cyrenex.android.common.beans;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WzOutLocationTest {

    @Test
    public void objectStreamsRoundTrip() throws Exception {
        Location original = new Location("gps");
        original.setLatitude(31.2);
        // The same Location is passed for both arguments; its latitude is later read back through
        // getOriginalLocation.
        WzOutLocation loc = new WzOutLocation(original, original);
        loc.setLongitude(121.5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(loc);
        // Round trip in memory: the bytes just written are read back into a new object.
        WzOutLocation back = (WzOutLocation) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(121.5, back.getLongitude(), 0);
        assertEquals(31.2, back.getOriginalLocation().getLatitude(), 0);
    }
}
