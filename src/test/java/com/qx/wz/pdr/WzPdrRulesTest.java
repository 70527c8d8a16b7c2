/*
 * Covers three rules. The factory rejects null parameters and always returns the first manager it
 * made. The algorithm rule string is parsed into a dependency map. A status posted on the EventBus
 * reaches the listener with its value after the message, while an unlisted code does not reach it.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WzPdrRulesTest {

    @Test
    public void factoryRejectsNullsAndKeepsOneManager() throws Exception {
        QxwzInitParam[] bad = {
                null,
                new QxwzInitParam(null, "k", "s", "d", "t"),
                new QxwzInitParam(TestHost.app(), null, "s", "d", "t"),
                new QxwzInitParam(TestHost.app(), "k", null, "d", "t"),
                new QxwzInitParam(TestHost.app(), "k", "s", null, "t"),
        };
        // Each message fragment matches, by index, the bad parameter at the same position.
        String[] named = { "QxwzInitParam can not", "context", "appKey", "appSecret", "deviceId" };
        for (int i = 0; i < bad.length; i++) {
            try {
                WzPdrFactory.getWzPdrManager(bad[i]);
                fail("accepted " + named[i]);
            } catch (IllegalArgumentException e) {
                assertEquals(true, e.getMessage().contains(named[i]));
            }
        }
        // empty strings pass the factory; the manager then refuses an empty appKey, not an empty deviceId
        try {
            WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "", "s", "d", null));
            fail("accepted an empty appKey");
        } catch (NullPointerException e) {
            assertEquals("appKey is null", e.getMessage());
        }
        // An empty deviceId and a null fifth argument are accepted.
        WzPdrManager first = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "k", "s", "", null));
        // Different keys still return the same instance, so the first call's settings stay in
        // force.
        assertSame(first, WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "k2", "s2", "d", "t")));
    }

    @Test
    public void algorithmDependenciesParsedFromRuleSkippingMalformedParts() throws Exception {
        SdkConfig config = new SdkConfig();
        // Split on ";": "1:8,32" is kept; the empty part, "x:4", "16", "8:1,z" and "2:4:8" are
        // skipped; "32:16,64" and "64:0" are kept. That gives exactly the expected map.
        config.setAlgorithmRule("1:8,32;;x:4;16;8:1,z;2:4:8;32:16,64;64:0");
        SdkManager.getInstance(TestHost.app()).setConfig(config);
        WZAlgorithManager algorithManager = new WZAlgorithManager(TestHost.app());

        algorithManager.init();

        // Reads the private map by reflection, because nothing shown exposes it.
        Field field = WZAlgorithManager.class.getDeclaredField("algoDependencies");
        field.setAccessible(true);
        Map<Integer, List<Integer>> expected = new HashMap<Integer, List<Integer>>();
        expected.put(1, Arrays.asList(8, 32));
        expected.put(32, Arrays.asList(16, 64));
        expected.put(64, Arrays.asList(0));
        assertEquals(expected, field.get(algorithManager));
        algorithManager.release();
    }

    @Test
    public void statusCarriesValueAfterMessageAndUnlistedCodesAreDropped() throws Exception {
        WZConfig.primaryHost = "127.0.0.1";
        TestHost.Listener listener = new TestHost.Listener();
        WzPdrManager manager = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "appkey-core", "secret-core", "device-core", "phone"));
        TestHost.awaitStarted(manager, listener, 30000);
        int before = listener.statuses.size();

        ParamEntry withValue = new ParamEntry();
        withValue.code = 8001;
        withValue.value = "gps off";
        // Posted on the default EventBus, where the manager receives it once main is idled.
        EventBus.getDefault().post(withValue);
        ParamEntry unlisted = new ParamEntry();
        unlisted.code = 24000;
        unlisted.value = "x";
        EventBus.getDefault().post(unlisted);
        TestHost.idle();

        // Only one status was added, so code 24000 was dropped.
        assertEquals(before + 1, listener.statuses.size());
        TestHost.Status status = listener.statuses.get(before);
        assertEquals(8001, status.code);
        // The message is the enum's message, then ":", then the entry's value.
        assertEquals(WzPdrStatus.QXWZ_STATUS_NO_GPS_PERMISSION.getMessage() + ":gps off", status.message);
        manager.close();
    }
}
