/*
 * Drives ServerConfigTask directly against a fresh StubCloudServer, once per app key, and reads
 * what the task leaves behind: the sticky ParamEntry code on the default EventBus,
 * WZConfig.enabled and the algorithm rule SdkManager holds. A served config enables WZConfig and
 * installs its own rule. A refused key or a server error leaves WZConfig disabled with the
 * built-in rule "1:8;8:0". setUp sets the static service mode and API name every case relies on,
 * and tearDown closes the server.
 */
package com.qx.wz.sdk.control.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The appKey check of the config fetch: served config (1003), refused appKey (1002), server error (2008). */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTaskTest {
    private StubCloudServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        WZConfig.serviceMode = ModuleType.PDR;
        WZHttpUtil.setApiName("device-cfg");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the config task for one app; returns the sticky identify status. */
    private int fetch(String appKey, String secret) {
        WZHttpUtil.setAppKey(appKey);
        WZHttpUtil.setSecret(secret);
        // Sticky events are cleared first so the ParamEntry read afterwards can only come from
        // this run, not from an earlier test.
        EventBus.getDefault().removeAllStickyEvents();
        ServerConfigTask task = new ServerConfigTask("serverConfig");
        task.setContext(TestHost.app());
        task.execute();
        // The sticky event is read right after execute with no waiting, so the task must have
        // posted its ParamEntry by the time execute returns. If none was posted, getStickyEvent
        // returns null and reading code throws.
        return EventBus.getDefault().getStickyEvent(ParamEntry.class).code;
    }

    private String appliedRule() {
        return SdkManager.getInstance(TestHost.app()).getConfig().getAlgorithmRule();
    }

    @Test
    public void servedConfigIsApplied() {
        assertEquals(1003, fetch("ruleAppKey", "ruleAppSecret"));
        assertTrue(WZConfig.enabled);
        assertEquals("1:8,32;8:0", appliedRule());
        // The first record for the key is the config request itself, named algServerConfig and
        // tagged with sdkType ANDROID_PDR_SDK.
        assertEquals("algServerConfig", server.records("ruleAppKey").get(0).api);
        assertEquals("ANDROID_PDR_SDK", server.records("ruleAppKey").get(0).fields.get("sdkType"));
    }

    @Test
    public void unknownAppKeyGets1002AndTheBuiltInConfig() {
        assertEquals(1002, fetch("unknownAppKey", "unknownSecret"));
        assertFalse(WZConfig.enabled);
        assertEquals("1:8;8:0", appliedRule());
    }

    @Test
    public void serverErrorGives2008AndTheBuiltInConfig() {
        assertEquals(2008, fetch("busyAppKey", "busyAppSecret"));
        assertFalse(WZConfig.enabled);
        assertEquals("1:8;8:0", appliedRule());
    }
}
