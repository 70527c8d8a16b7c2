/*
 * Installs an SdkConfig with an empty PDR algorithm name, so create on a PdrStrategy of type 8
 * loads no engine. It then checks that pause runs without throwing and leaves isStarted false.
 */
package com.qx.wz.sdk.control.nmea;

import static org.junit.Assert.assertFalse;

import com.qx.wz.pdr.TestHost;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** pause() after a create that loaded no engine (empty engine name). */
@RunWith(RobolectricTestRunner.class)
public class PdrStrategyPauseTest {

    @Test
    public void pauseAfterCreateWithoutEngine() {
        SdkConfig config = new SdkConfig();
        config.setPdrAlgorithm("");
        // setConfig comes before create so the strategy sees the empty engine name when it is
        // built.
        SdkManager.getInstance(TestHost.app()).setConfig(config);
        PdrStrategy pdr = new PdrStrategy();
        pdr.create(new WZAlgorithManager(TestHost.app()), TestHost.app(), 8);
        pdr.pause();
        assertFalse(pdr.isStarted());
    }
}
