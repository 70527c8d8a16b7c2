/*
 * Checks WzDatabaseHelper's record queue, network flow counters, user info and SDK info while the
 * upload queues' helper also keeps its own database in the same app. Records are selected oldest
 * first with consecutive ids and deleted by the selected list. Flow rows are summed and listed by
 * their second argument.
 */
package com.cyrenex.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrenex.android.common.vo.UserInfo;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzDatabaseHelperTest {

    @Test
    public void recordsFlowsAndUsersRoundTripBesideTheUploadDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // The upload queues' helper opens its own database first; both must keep their tables.
        assertTrue(WzDBHelper.getInstance(app).insertWaypoint("{}") > 0);
        WzDatabaseHelper db = WzDatabaseHelper.getInstance(app);

        db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{\"a\":1}");
        db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{\"a\":2}");
        db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{\"a\":3}");
        List<Record> first = db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 2);
        assertEquals(2, first.size());
        // Consecutive inserts get consecutive ids, so the selection keeps insert order.
        assertEquals(first.get(0).id + 1, first.get(1).id);
        assertEquals("{\"a\":2}", first.get(1).jsonValue);
        db.deleteRecords(WzDatabaseHelper.T_WAY_POINT, first);
        List<Record> left = db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 10);
        assertEquals(1, left.size());
        assertEquals("{\"a\":3}", left.get(0).jsonValue);

        db.insertNetworkFlow(5, 9, "IN", 100);
        db.insertNetworkFlow(5, 9, "IN", 20);
        db.insertNetworkFlow(5, 9, "OUT", 7);
        // Three flow rows under 9 give a single distinct value, listed once as a long.
        assertEquals(Arrays.asList(9L), db.selectNetworkFlowTracks());
        // Sums only the IN rows: 100 + 20 = 120, leaving out the OUT row's 7.
        assertEquals(120, db.countNetworkFlow(9, "IN"));
        // Returns the first argument, 5, stored with 9 and OUT.
        assertEquals(5, db.getUserIdFromNetworkFlow(9, "OUT"));
        db.deleteNetworkFlow(9);
        assertEquals(0, db.selectNetworkFlowTracks().size());

        db.insertUserInfo(WzDatabaseHelper.T_USER_INFO, "mac", "app1", "user", "pw", 77, 8, 1);
        // The app id is passed with spaces around it and must still match "app1".
        UserInfo info = db.getUserInfo(" app1 ", "mac");
        assertEquals("user", info.getUserName());
        assertEquals(77, info.getId());
        // The numeric id 77 comes back as its decimal string.
        assertEquals("77", db.getNtripUserid("app1", "mac"));

        db.insertSDKInfo(WzDatabaseHelper.LOCATION_SDK, "on");
        assertEquals("on", db.getSdkInfo(WzDatabaseHelper.LOCATION_SDK).getSdkStatus());
    }
}
