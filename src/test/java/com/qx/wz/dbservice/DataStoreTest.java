/*
 * Exercises round trips through WzDBHelper and WzCloudTrackDBHelper in one test. Waypoints and
 * cloud logs are inserted, read back in insertion order and deleted by passing back the list just
 * read. Network flows are summed per track and category, listed by distinct track and deleted per
 * track, and a GeneralDataManager is shown writing into the same WzDBHelper store. Entity points
 * in the track store come back newest first and are limited by count.
 */
package com.qx.wz.dbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataManager.GeneralDataManager;
import com.qx.wz.dbservice.dbHelper.WzCloudTrackDBHelper;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.util.internal.net.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The local stores insert, read back and delete through their own methods.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void storesInsertReadBackAndDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WzDBHelper db = WzDBHelper.getInstance(context);
        db.insertWaypoint("w1");
        db.insertWaypoint("w2");
        List<WaypointDO> waypoints = db.selectWaypoints(60);
        // Rows come back in insertion order: index 1 holds the second insert, w2.
        assertEquals("w2", waypoints.get(1).getJson());
        // Deletion takes the objects just read, so exactly the rows that the select returned are
        // removed.
        db.deleteWaypoints(waypoints);
        assertTrue(db.selectWaypoints(60).isEmpty());

        db.insertCloudLog("c1");
        List<CloudLogDO> logs = db.selectCloudLogs(60);
        assertEquals("c1", logs.get(0).getJson());
        db.deleteCloudLogs(logs);
        assertTrue(db.selectCloudLogs(60).isEmpty());

        db.insertNetworkFlow("ak", "did", 7L, "IN", 10, null);
        db.insertNetworkFlow("ak", "did", 7L, "IN", 5, null);
        db.insertNetworkFlow("ak", "did", 8L, "OUT", 3, null);
        // Sums sizes per track and category: 10 + 5 on track 7 IN, while the 3-byte OUT row on
        // track 8 is left out.
        assertEquals(15, db.countFlowSize(7L, "IN"));
        // Distinct track ids come back ascending with duplicates merged: the two rows of track 7
        // give one entry.
        assertEquals(Arrays.asList(7L, 8L), db.getDistinctTracksForNetworkFlow());
        db.deleteFlowsByTrackId(7L);
        assertEquals(Arrays.asList(8L), db.getDistinctTracksForNetworkFlow());

        // GeneralDataManager stores network flow like the other managers.
        NetworkManager.init(context);
        GeneralDataManager.getGeneralDataManager(context, "ak", "secret", "did", 9L, WzSdkType.ANDROID_PDR_SDK)
                .saveNetworkFlow("did", "OUT", 42, null);
        // The flow is stored under the manager's track id, 9, since saveNetworkFlow is given no
        // track.
        assertEquals(42, db.countFlowSize(9L, "OUT"));

        WzCloudTrackDBHelper track = WzCloudTrackDBHelper.getInstance(context);
        track.insertConfig("entity", 5, 30);
        assertNotNull(track.getConfig("entity"));
        track.deleteConfig("entity");
        assertNull(track.getConfig("entity"));
        track.insertEntityPoint("p1");
        track.insertEntityPoint("p2");
        track.insertEntityPoint("p3");
        // Newest first, with a limit: from p1, p2 and p3 a limit of 2 gives p3 and then p2.
        List<WaypointDO> newest = track.queryEntityPoints(2);
        assertEquals("p3", newest.get(0).getJson());
        track.deleteWaypoints(newest);
        // Deleting those two rows leaves p1 alone.
        assertEquals(1, track.countEntityPoints());
        assertEquals("p1", track.queryEntityPoints(60).get(0).getJson());
    }
}
