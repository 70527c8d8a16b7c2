/*
 * Calls create, start, pause and start on one NmeaStrategy, built directly with a new
 * WZAlgorithManager and type 1. It then reads Robolectric's shadow LocationManager to count
 * GPS-provider requests.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.qx.wz.pdr.TestHost;
import com.qx.wz.sdk.control.WZAlgorithManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** start() after pause() with the same config opens the location provider again. */
@RunWith(RobolectricTestRunner.class)
public class NmeaStrategyRestartTest {

    @Test
    public void startAfterPauseReopensGps() {
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        NmeaStrategy nmea = new NmeaStrategy();
        nmea.create(new WZAlgorithManager(TestHost.app()), TestHost.app(), 1);
        nmea.start();
        nmea.pause();
        nmea.start();
        // Exactly one GPS request must be on record after the sequence. A count of 0 would mean
        // the second start opened nothing.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
