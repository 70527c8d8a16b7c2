/*
 * Feeds WZAlgorithmDrift one complete NMEA epoch and several broken ones, and compares parseNmea's
 * result for each. Each broken epoch changes one thing in the complete set held by the constants,
 * so a result of 0 points at that single check. The listener records every error code, and the
 * final count of NT_DRIFT_NMEA codes shows how many epochs reached the native call.
 */
package com.qx.wz.drift;

import static org.junit.Assert.assertEquals;

import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.EngineListener;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The input checks in front of the native drift call: a complete epoch reaches the native (HDOP 3.0
 * gives bit 2), an incomplete one stops before it and gives 0.
 */
@RunWith(RobolectricTestRunner.class)
public class WZAlgorithmDriftTest {
    /**
     * Together with GSA, GSV and ACC this forms one complete epoch; the cases below make broken
     * copies by string replacement.
     */
    static final String GGA = "$GPGGA,092750.000,3112.5000,N,12130.0000,E,1,8,3.0,61.7,M,8.2,M,,*76";
    static final String GSA = "$GPGSA,A,3,10,07,05,02,29,04,08,13,,,,,3.5,3.0,1.4*0A";
    static final String GSV = "$GPGSV,1,1,02,10,63,137,45,07,61,098,40*7F";
    static final String ACC = "$GPACC,0,7,1306575270000,31.2083,121.5,61.7,0.0,0.0,5.0\n";

    private final List<Integer> codes = new ArrayList<Integer>();

    /**
     * Wraps the sentences in a new ArrayList for each call.
     */
    private int parse(WZAlgorithmDrift drift, String... nmea) {
        return drift.parseNmea(new ArrayList<String>(Arrays.asList(nmea)));
    }

    @Test
    public void incompleteEpochsNeverReachTheNative() {
        WZAlgorithmDrift drift = new WZAlgorithmDrift();
        EngineConfig config = new EngineConfig();
        config.context = RuntimeEnvironment.getApplication();
        config.interval = 32;
        drift.init(config);
        // Codes reported here are collected, and the final assertion counts the NT_DRIFT_NMEA ones
        // among them.
        drift.start(new EngineListener() {
            @Override
            public void onResult(WZLocation location) {
            }

            @Override
            public void onError(int code, String message) {
                codes.add(code);
            }
        });

        assertEquals(2, parse(drift, GGA, GSA, GSV, ACC));
        assertEquals("GNGSA stands in for a missing GPGSA", 2, parse(drift, GGA, GSA.replace("$GPGSA", "$GNGSA"), GSV, ACC));

        assertEquals("no $GPACC", 0, parse(drift, GGA, GSA, GSV));
        assertEquals("no SNR", 0, parse(drift, GGA, GSA, "$GPGSV,1,1,02,10,63,137,,07,61,098,*7F", ACC));
        // The GGA's count of satellites in use is set to 0.
        assertEquals("no satellites used", 0, parse(drift, GGA.replace(",1,8,", ",1,0,"), GSA, GSV, ACC));
        assertEquals("no GPS PRN", 0, parse(drift, GGA, "$BDGSA,A,3,10,07,,,,,,,,,,,3.5,3.0,1.4*0A", GSV, ACC));
        assertEquals("no time", 0, parse(drift, GGA.replace("092750.000", ""), GSA, GSV, ACC));
        // A PRN of x in place of a number leaves the GSV arrays unequal in length.
        assertEquals("unequal GSV arrays", 0, parse(drift, GGA, GSA, "$GPGSV,1,1,02,x,63,137,45,07,61,098,40*7F", ACC));
        // Two codes for the two complete epochs and none for the six incomplete ones.
        assertEquals("the native ran for the two complete epochs only", 2,
                Collections.frequency(codes, StatusCode.NT_DRIFT_NMEA.getCode()));
    }
}
