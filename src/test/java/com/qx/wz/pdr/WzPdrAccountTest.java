/*
 * Checks that getPdrAccount reports the appKey and deviceId given to the factory, and an SDK
 * version made of "1.1.1-" followed by what the inertial library returns from getVersion. The null
 * check comes first, so a library that failed to load shows up as its own failure rather than as a
 * string mismatch.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qx.wz.inertial.WZAlgorithmInertialNDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WzPdrAccountTest {

    @Test
    public void accountCarriesNativeVersion() throws Exception {
        WzPdrManager manager = WzPdrFactory.getWzPdrManager(
                new QxwzInitParam(TestHost.app(), "appkey-account", "secret-account", "device-account", "phone"));
        WzPdrAccount account = manager.getPdrAccount();
        String nativeVersion = new WZAlgorithmInertialNDK().getVersion();
        assertNotNull("inertial library not loaded", nativeVersion);
        assertEquals("appkey-account", account.getAppKey());
        assertEquals("device-account", account.getDeviceId());
        assertEquals("1.1.1-" + nativeVersion, account.getSdkVersion());
    }
}
