/*
 * Checks RtcmDatabaseHelper's record queue and traffic counters on a Robolectric SQLite database,
 * its upgrade path, and its refusal of a context that is not the application. Records come back
 * oldest first and are deleted by passing back the list that was queried.
 */
package com.cyrenex.android.common.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcmDatabaseHelperTest {

    @Test
    public void recordsAndTrafficsRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        RtcmDatabaseHelper db = RtcmDatabaseHelper.getInstance(app);

        db.insertRecord("way_points", "{\"a\":1}");
        db.insertRecord("way_points", "{\"a\":2}");
        db.insertRecord("way_points", "{\"a\":3}");
        // Limit 2 returns the two oldest rows, {"a":1} and {"a":2}, and deleting that list leaves
        // only {"a":3}.
        List<Record> oldest = db.queryRecords("way_points", 2);
        assertEquals(2, oldest.size());
        assertEquals("{\"a\":1}", oldest.get(0).jsonValue);
        db.deleteRecords("way_points", oldest);
        List<Record> left = db.queryRecords("way_points", 10);
        assertEquals(1, left.size());
        assertEquals("{\"a\":3}", left.get(0).jsonValue);

        db.insertNetworkTraffics(7, 1, 100);
        db.insertNetworkTraffics(7, 1, 50);
        db.insertNetworkTraffics(7, 2, 9);
        // Counts rows matching both of the first two arguments: 100 + 50 = 150, while the 9 stored
        // under second argument 2 is left out.
        assertEquals(150, db.countNetworkTraffics(7, 1));
        db.deleteNetworkTraffics(7);
        // Deleting by 7 removes all three rows, whatever their second value.
        assertEquals(0, db.queryNetworkTrafficsCount());
    }

    @Test
    public void upgradeRecreatesEveryTable() {
        RtcmDatabaseHelper db = RtcmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        // The recreated table accepts an insert again, and the test expects 1 from it.
        assertEquals(1, db.insertRecord("cloud_error_logs", "{}"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnActivityContext() {
        // A ContextWrapper around the application is not the application object itself, so
        // getInstance must throw.
        RtcmDatabaseHelper.getInstance(new android.content.ContextWrapper(
                RuntimeEnvironment.getApplication()));
    }
}
