/*
 * Tests NmeaFilter on its own. Sentences go in through onSentence with a timestamp, and each batch
 * the filter emits is copied into batches by the listener. flush advances the main looper by 100
 * ms and then drains the filter's handler looper, which is where batches are released, so every
 * check follows a flush. The cases cover the mask set by the first full epoch, the dropping of
 * empty and unknown sentences, sentences arriving during a callback, the 600 ms gap rule and its
 * scale, and a mask learned from a receiver that sends only GGA and RMC.
 */
package com.qx.wz.sdk.control.nmea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The epoch rules of NmeaFilter: full mask, position check, timeout, learned mask. */
@RunWith(RobolectricTestRunner.class)
public class NmeaFilterTest {
    static final String GGA = "$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76";
    static final String GSV = "$GPGSV,1,1,02,10,63,137,45,07,61,098,40*7F";
    static final String GSA = "$GPGSA,A,3,10,07,,,,,,,,,,,1.72,1.03,1.38*0A";
    static final String RMC = "$GPRMC,092750.000,A,5321.6802,N,00630.3372,W,0.02,31.66,280511,,,A*43";

    /**
     * A concurrent list, because the listener adds from the filter's thread while the test reads.
     */
    private final List<List<String>> batches = new CopyOnWriteArrayList<List<String>>();
    private NmeaFilter filter;

    @Before
    public void setUp() {
        filter = new NmeaFilter();
        filter.setListener(new NmeaBatchListener() {
            @Override
            public void onBatch(List<String> sentences) {
                // Copying keeps each recorded batch independent of the list object the filter
                // passes in.
                batches.add(new ArrayList<String>(sentences));
            }
        });
    }

    @After
    public void tearDown() {
        filter.stop();
    }

    private void feed(long t, String... sentences) {
        for (String s : sentences) {
            filter.onSentence(t, s);
        }
    }

    /** Runs the flush posted 100 ms later on the filter's own thread. */
    private void flush() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Idling the main looper for 100 ms moves Robolectric's clock past the posted delay. Only
        // then does idling the filter's looper run the flush.
        shadowOf(filter.handler.getLooper()).idle();
    }

    @Test
    public void fullEpochIsHandedOnWithoutBrokenOrUnknownSentences() {
        feed(0, GGA, GSV, GSA, RMC);
        flush();
        assertTrue("the first full epoch only sets the mask", batches.isEmpty());

        String emptyGga = "$GPGGA,092751.000,,,,,0,0,,,M,,M,,*4A";
        String emptyRmc = "$GPRMC,092751.000,V,,,,,,,280511,,,N*7B";
        // In this epoch VTG is outside the mask, and emptyGga and emptyRmc carry no position. The
        // expected batch drops all three and keeps the extra GSV that arrives 50 ms later.
        feed(1000, GGA, "$GPVTG,31.66,T,,M,0.02,N,0.04,K,A*3F", emptyGga, GSV, emptyRmc, GSA, RMC);
        feed(1050, GSV);
        flush();
        assertEquals(Arrays.asList(Arrays.asList(GGA, GSV, GSA, RMC, GSV)), batches);

        // The epoch at 2000 arrives as a separate second batch, so the trailing GSV did not carry
        // over.
        feed(2000, GGA, GSV, GSA, RMC);
        flush();
        assertEquals(2, batches.size());
        assertEquals(Arrays.asList(GGA, GSV, GSA, RMC), batches.get(1));
    }

    @Test
    public void sentencesArrivingDuringTheBatchCallGoOutInTheNextBatch() {
        filter.setListener(new NmeaBatchListener() {
            @Override
            public void onBatch(List<String> sentences) {
                batches.add(new ArrayList<String>(sentences));
                if (batches.size() == 1) {
                    // Feeding from inside onBatch mirrors the receiver thread carrying on. These
                    // two sentences, plus the GSA and RMC at 2010, must form the second batch
                    // rather than join the first.
                    feed(2000, GGA, GSV); // the receiver's thread goes on meanwhile
                }
            }
        });
        feed(0, GGA, GSV, GSA, RMC);
        feed(1000, GGA, GSV, GSA, RMC);
        flush();
        feed(2010, GSA, RMC);
        flush();
        assertEquals(Arrays.asList(Arrays.asList(GGA, GSV, GSA, RMC), Arrays.asList(GGA, GSV, GSA, RMC)), batches);
    }

    @Test
    public void gapOverTimeoutDropsPartialEpochUnlessScaled() {
        feed(0, GGA, GSV, GSA, RMC);
        feed(1000, GGA, GSV);
        feed(1700, GSA, RMC);
        flush();
        // From 1000 to 1700 is a 700 ms gap inside one epoch, more than the 600 ms limit.
        assertTrue("700 ms gap > 600 ms drops the partial epoch", batches.isEmpty());

        // With scale 2, the same 700 ms gap between 3000 and 3700 no longer drops the epoch.
        filter.setScale(2f);
        feed(3000, GGA, GSV);
        feed(3700, GSA, RMC);
        flush();
        assertEquals(Arrays.asList(Arrays.asList(GGA, GSV, GSA, RMC)), batches);
    }

    @Test
    public void receiverWithoutGsvAndGsaLearnsMaskFromGgaAndRmc() {
        // Four epochs of only GGA and RMC produce no batch; the fifth is the first one handed on.
        for (int k = 0; k < 4; k++) {
            feed(k * 1000L, GGA, RMC);
        }
        flush();
        assertTrue(batches.isEmpty());
        feed(4000, GGA, RMC);
        flush();
        assertEquals(Arrays.asList(Arrays.asList(GGA, RMC)), batches);
    }
}
