/*
 * Checks that DebugLogData logs a message again when its earlier copy was removed by a flush,
 * instead of dropping it as a repeat.
 */
package com.cyrenex.android.common.eventbus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogDataTest {

    @Test
    public void repeatAfterItsLineWasFilteredOutIsANewLine() {
        DebugLogData log = DebugLogData.getDefault();
        log.onEvent(new MessageEvent(1, "gps lost"));
        log.frush("wifi", "ble");
        log.frush("", "");
        log.onEvent(new MessageEvent(1, "gps lost"));
        log.frush("", "");
        // The newest entry must end with the message, so the second event was logged.
        assertTrue(log.getData(log.getSize() - 1).endsWith(": gps lost"));
    }
}
