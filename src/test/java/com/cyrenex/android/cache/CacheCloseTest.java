/*
 * Checks that closing Cache after only a failed initialisation returns without throwing.
 */
package com.cyrenex.android.cache;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class, so that no other case has opened the caches in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class CacheCloseTest {

    @Test
    public void closeBeforeAnyInit() {
        Cache.setSdcardFactor(0f);
        assertNull(Cache.read("k")); // no context: init fails
        // Passes if this returns normally, since nothing is asserted after it.
        Cache.close();
    }
}
