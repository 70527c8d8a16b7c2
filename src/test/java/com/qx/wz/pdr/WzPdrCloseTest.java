/*
 * Starts a session, closes it, then calls requestUpdate again on the same manager with a new
 * listener. The number of GPS requests on the shadow LocationManager tracks the session: one while
 * it runs and none after close. The first listener's final status must remain 8011 after the
 * restart.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.qx.wz.location.model.WZConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** close() tears the session down and reports it; a later requestUpdate starts a fresh one. */
@RunWith(RobolectricTestRunner.class)
public class WzPdrCloseTest {

    @Test
    public void closeReportsAndRequestUpdateRestarts() throws Exception {
        WZConfig.primaryHost = "127.0.0.1";
        WzPdrManager manager = TestHost.openManager("appkey-core", "secret-core", "device-core");
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        TestHost.Listener first = new TestHost.Listener();
        TestHost.awaitStarted(manager, first, 30000);
        // Exactly one GPS request while the session runs.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        manager.close();

        TestHost.idle();
        // close reports 8011 once main is idled. It is the first listener's last status.
        assertEquals(8011, first.statuses.get(first.statuses.size() - 1).code);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        TestHost.Listener second = new TestHost.Listener();
        TestHost.awaitStarted(manager, second, 30000);
        // no stale events of the first session
        assertEquals(Arrays.asList(8000, 1002, 8009), second.codes().subList(0, 3));
        // Still 8011 after the restart, so the first listener received nothing from the second
        // session.
        assertEquals(8011, first.statuses.get(first.statuses.size() - 1).code);
    }
}
