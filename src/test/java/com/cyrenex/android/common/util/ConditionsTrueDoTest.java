/*
 * Checks that ConditionsTrueDo holds values while its flag is false, keeping only the newest up to
 * its size, and then passes them on.
 */
package com.cyrenex.android.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConditionsTrueDoTest {

    @Test
    public void heldCallsRunOnceConditionHoldsWithinItsSize() {
        List<Integer> got = new ArrayList<>();
        ConditionsTrueDo<Integer> doer = new ConditionsTrueDo<>(2, got::add);
        doer.add(1);
        doer.add(2);
        doer.add(3);
        doer.setFlag(true);
        assertEquals(0, got.size());
        // Setting the flag delivers nothing; this add sends the held 2 and 3, then 4.
        doer.add(4);
        doer.add(5);
        assertEquals(Arrays.asList(2, 3, 4, 5), got);

        doer.setFlag(false);
        doer.add(6);
        // clear drops the held 6.
        doer.clear();
        doer.setFlag(true);
        doer.add(7);
        assertEquals(Arrays.asList(2, 3, 4, 5, 7), got);
    }
}
