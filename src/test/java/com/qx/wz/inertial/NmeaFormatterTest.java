/*
 * Counts the newline-separated parts of each flush to check how many sentences flushAll and
 * flushPartial give, both on a new formatter and after the other flush.
 */
package com.qx.wz.inertial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** flushAll gives six sentences, flushPartial four, whatever came before. */
@RunWith(RobolectricTestRunner.class)
public class NmeaFormatterTest {

    private static int lines(String chunk) {
        // A limit of -1 keeps trailing empty strings, so a chunk ending in a newline counts one
        // more part: a\nb\n gives 3.
        return chunk.split("\n", -1).length;
    }

    @Test
    public void flushesBeforeAnyAppend() {
        assertEquals(6, lines(new NmeaFormatter().flushAll()));
        assertEquals(4, lines(new NmeaFormatter().flushPartial()));
    }

    @Test
    public void flushesTakeTurns() {
        NmeaFormatter formatter = new NmeaFormatter();
        formatter.flushPartial();
        assertEquals(6, lines(formatter.flushAll()));
        assertEquals(4, lines(formatter.flushPartial()));
    }
}
