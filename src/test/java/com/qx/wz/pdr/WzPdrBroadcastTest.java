/*
 * Sends com.qx.wz.sdk.cast broadcasts to a running session. Their effects are traced through
 * mockStatus.log, the shadow LocationManager's GPS requests and the listener's locations. A send
 * before the permission is granted must write nothing. Then action 2 and action 1 each add one
 * line to the log. Each send is followed by idle, because the receiver only runs when main is
 * idled.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.qx.wz.location.model.WZConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The tester broadcast com.qx.wz.sdk.cast: action 2 drops PDR and keeps GNSS, action 1 drops GNSS. */
@RunWith(RobolectricTestRunner.class)
public class WzPdrBroadcastTest {

    @Test
    public void castActionsDropPdrThenGnss() throws Exception {
        // a host app targeting 34 must state RECEIVER_EXPORTED for a receiver of outside broadcasts
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        TestHost.app().getApplicationInfo().targetSdkVersion = 34;
        WZConfig.primaryHost = "127.0.0.1";
        WzPdrManager manager = TestHost.openManager("appkey-core", "secret-core", "device-core");
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        TestHost.Listener listener = new TestHost.Listener();
        TestHost.awaitStarted(manager, listener, 30000);
        // Two epochs give the listener a first location. This shows delivery works before any cast
        // is sent.
        TestHost.feedTrack(2);
        assertNotNull(listener.awaitLocation(l -> true, 10000));
        File mockLog = new File(TestHost.app().getFilesDir(), "1wz_yl/mockStatus.log");
        // the log folder debug logging makes; the receiver only writes into it
        mockLog.getParentFile().mkdirs();
        // a sender without the app's cast permission is not heard
        TestHost.app().sendBroadcast(new Intent("com.qx.wz.sdk.cast").putExtra("action", 1));
        TestHost.idle();
        assertFalse(mockLog.exists());
        // The permission name is the package name plus ".permission.SDK_CAST". Only after this
        // grant are the broadcasts received.
        shadowOf(TestHost.app()).grantPermissions(TestHost.app().getPackageName() + ".permission.SDK_CAST");

        TestHost.app().sendBroadcast(new Intent("com.qx.wz.sdk.cast").putExtra("action", 2));
        TestHost.idle();

        // Action 2 writes a single "SENSOR" line, while the GPS request stays registered.
        assertEquals(Arrays.asList("SENSOR"), Files.readAllLines(mockLog.toPath()));
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        TestHost.feedEpoch(12000, "3112.5020", "12130.0000");
        // The epoch's 3112.5020 is 31 + 12.502/60 degrees. No location at that latitude may reach
        // the listener within 1 s.
        assertNull(listener.awaitLocation(l -> Math.abs(l.getLatitude() - (31 + 12.502 / 60)) < 1e-9, 1000));

        TestHost.app().sendBroadcast(new Intent("com.qx.wz.sdk.cast").putExtra("action", 1));
        TestHost.idle();

        // Action 1 appends "GPS" after the earlier line.
        assertEquals(Arrays.asList("SENSOR", "GPS"), Files.readAllLines(mockLog.toPath()));
        // After action 1, no GPS location request remains on the shadow LocationManager.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        manager.close();
    }
}
