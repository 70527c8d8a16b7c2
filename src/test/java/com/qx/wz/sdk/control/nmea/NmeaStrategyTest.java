/*
 * With rule "1:0" the session runs only the NMEA path. It feeds three epochs, each with an extra
 * no-fix GGA and a ZDA, and checks both what the listener receives and the sentence list on the
 * posted WZLocation. It then feeds an epoch whose GGA fix quality is "x" and checks that no
 * location results, and that a following good epoch still yields one.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pdr.QxwzLocation;
import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Rule 1:0: NMEA epochs become fixes for the user; broken and unknown sentences stay out. */
@RunWith(RobolectricTestRunner.class)
public class NmeaStrategyTest {
    /**
     * These are the exact sentences feedEpoch is expected to build from its arguments; getNmeaList
     * is compared against them below.
     */
    static final String GGA = "$GPGGA,083000.00,3112.5000,N,12130.0000,E,2,08,0.9,10.0,M,0.0,M,,*47";
    static final String GSV = "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,03,07,344,39,04,22,228,45*75";
    static final String GSA = "$GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2*3A";
    static final String RMC = "$GPRMC,083000.00,A,3112.5000,N,12130.0000,E,0.0,0.0,151226,,,A*6C";
    static final String NO_FIX = "$GPGGA,083000.00,,,,,0,00,,,M,,M,,*48";
    static final String ZDA = "$GPZDA,083000.00,15,12,2026,00,00*6A";

    @Test
    public void epochsBecomeFixes() throws Exception {
        try (AlgoSession session = AlgoSession.start("1:0")) {
            for (int i = 0; i < 3; i++) {
                TestHost.feedEpoch(10000 + i * 1000, "3112.5000", "12130.0000", "2", "0.9", "0.0", "0.0", NO_FIX, ZDA);
            }
            // Three epochs are fed but only two locations are awaited.
            assertTrue(session.listener.awaitLocations(2, 5000));
            QxwzLocation fix = session.listener.locations.get(session.listener.locations.size() - 1);
            assertEquals("GGA position", 31.208333, fix.getLatitude(), 1e-6);
            // 12130.0000 is 121 degrees and 30 minutes, exactly 121.5, hence the tight 1e-9
            // tolerance.
            assertEquals(121.5, fix.getLongitude(), 1e-9);
            assertEquals("GGA fix quality", 2, fix.getPostFlag());

            WZLocation posted = session.posted.get(session.posted.size() - 1);
            List<String> nmea = posted.getNmeaList();
            assertEquals(Arrays.asList(GGA, GSV, GSA, RMC), nmea.subList(0, 4));
            // Five entries are expected: the four epoch sentences, then one $GPACC line. NO_FIX
            // and ZDA never appear.
            assertEquals(5, nmea.size());
            assertTrue(nmea.get(4), nmea.get(4).startsWith("$GPACC,0,7,"));

            // a GGA whose fix quality is no number drops its whole epoch
            int before = session.listener.locations.size();
            TestHost.feedEpoch(13000, "3112.5000", "12130.0000", "x", "0.9", "0.0", "0.0", NO_FIX, ZDA);
            // advance(500) gives the bad epoch time to be handled before the location count is
            // compared.
            TestHost.advance(500);
            assertEquals(before, session.listener.locations.size());
            // A good epoch right after the dropped one shows that dropping one epoch does not stop
            // later ones.
            TestHost.feedEpoch(14000, "3112.5000", "12130.0000", "2", "0.9", "0.0", "0.0", NO_FIX, ZDA);
            assertTrue(session.listener.awaitLocations(before + 1, 5000));
        }
    }
}
