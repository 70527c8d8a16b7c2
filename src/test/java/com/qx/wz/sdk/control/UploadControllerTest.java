/*
 * Drives UploadController directly with a default SdkConfig and ServerConfig, the PDR module and
 * algorithms 1 and 8. It feeds fixes and codes, then reads back the stored waypoints and cloud
 * logs from WzDBHelper. The fix sequence checks the interval and distance rules against the last
 * fix sent, and checks that a sent fix keeps the values it had when it was sent.
 */
package com.qx.wz.sdk.control;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.util.internal.net.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UploadController hands the configured upload class (WzDataServiceHelper, which stores into
 * WzDBHelper) the first fix of the first algorithm, then one each time the slow upload interval or
 * the quick upload distance since the last fix sent is passed; status codes carry their message
 * only under 989071315.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadControllerTest {

    @Test
    public void uploadsFirstFixThenByIntervalOrDistanceAndCodes() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager.init(context);
        SdkManager sdk = SdkManager.getInstance(context);
        sdk.setConfig(new SdkConfig());
        sdk.setServerConfig(new ServerConfig()); // 30 s, 50 m
        UploadController controller = UploadController.getInstance();
        controller.setModuleType(ModuleType.PDR);
        // Algorithm 1 is first in the list, so only its fixes count.
        controller.init(sdk, Arrays.asList(1, 8), context, false);

        WZLocation first = fix(31.0, 0);
        controller.onLocation(1, first);                  // first fix
        first.set(fix(31.0009, 9000));                    // PDR then writes its output into the same fix
        controller.onLocation(1, fix(31.0001, 10000));    // 11 m, 10 s: kept back
        controller.onLocation(8, fix(32.0, 40000));       // not the first algorithm
        controller.onLocation(1, fix(31.0002, 30000));    // 30 s after the last upload
        controller.onLocation(1, fix(31.0007, 31000));    // 55 m from it
        controller.onLocation(1, fix(31.0008, 59000));    // 11 m, 28 s: kept back

        List<Double> lats = new ArrayList<Double>();
        for (WaypointDO waypoint : WzDBHelper.getInstance(context).selectWaypoints(60)) {
            lats.add(JSON.parseObject(waypoint.getJson()).getDouble("lat"));
        }
        // The first entry is 31.0, not 31.0009, so the later change to that object did not alter
        // what was stored. The 30 s interval counts from time 0: the fix at 30000 is sent, though
        // it is only 21 s after 9000.
        assertEquals(Arrays.asList(31.0, 31.0002, 31.0007), lats);

        // Sent before diffQueryTime is set, so its message is not kept.
        controller.onCode(8004, "fix");
        // Setting WZConfig.diffQueryTime to this value is what lets the next code keep its
        // message.
        WZConfig.diffQueryTime = 989071315;
        controller.onCode(8005, "no fix");
        List<String> logs = new ArrayList<String>();
        for (CloudLogDO log : WzDBHelper.getInstance(context).selectCloudLogs(60)) {
            JSONObject json = JSON.parseObject(log.getJson());
            logs.add(json.getString("code") + ":" + json.getString("message"));
        }
        // "20306:null" was stored before either onCode call, ahead of the two codes in call order.
        assertEquals(Arrays.asList("20306:null", "8004:null", "8005:no fix"), logs);
    }

    private static WZLocation fix(double lat, long time) {
        WZLocation location = new WZLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(121.0);
        location.setTime(time);
        return location;
    }
}
