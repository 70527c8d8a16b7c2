/*
 * Implements LocationSdk by forwarding a session's data to one ChipDiffDataManager built in init
 * with a new track id. That data is locations, status codes and, through PopEventBus, network flow
 * events. init must run before the save methods, and stop unregisters from the bus before closing
 * the manager.
 */
package com.qx.wz.externals;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.sdk.api.LocationSdk;
import com.qx.wz.util.internal.CommonUtils;

import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Upload class named by the config: saves the locations, status codes and network flow of a
 * session through ChipDiffDataManager, whose uploaders send them to the cloud.
 */
public class WzDataServiceHelper implements LocationSdk {

    /**
     * Matches the MessageEvent type of network flow records.
     */
    private static final int NETWORK_FLOW_EVENT = 11;

    private String mDeviceId;

    private ChipDiffDataManager mChipDiffDataManager;

    public WzDataServiceHelper() {
    }

    /**
     * serverConfig is the server config (or null), params holds the product under "algo_type".
     */
    @Override
    public void init(Context context, String appKey, String appSecret, String deviceId, Object serverConfig, Map<String, Object> params) throws Exception {
        mDeviceId = deviceId;
        // Only ModuleType.PDR selects the PDR type; any other value, or a missing key, gives VDR.
        WzSdkType wzSdkType = params.get("algo_type") == ModuleType.PDR ? WzSdkType.ANDROID_PDR_SDK : WzSdkType.ANDROID_VDR_SDK;
        mChipDiffDataManager = ChipDiffDataManager.getChipDiffDataManager(context, appKey, appSecret, deviceId,
                CommonUtils.generateTrackId(), wzSdkType, (ServerConfig) serverConfig);
        // Registered last, so onEvent never runs before the manager exists.
        PopEventBus.getDefault().register(this);
    }

    /**
     * Network flow records: message is the direction, extra the byte count.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.getType() == NETWORK_FLOW_EVENT) {
            try {
                // A null or non-numeric extra makes parseLong throw; the event is then only
                // reported on the bus.
                mChipDiffDataManager.saveNetworkFlow(mDeviceId, event.getMessage(), Long.parseLong(event.getExtra()), null);
            } catch (Exception e) {
                PopEventBus.debug(e);
            }
        }
    }

    @Override
    public void saveLocation(WZLocation location) throws Exception {
        // Values are stored as text; WzLocationService parses them back to int and turns missing
        // keys into 0.
        Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.put(WzOutLocation.FIX_QUALITY, String.valueOf(location.getFixQuality()));
        extraMap.put(WzOutLocation.SATELLITES_IN_USE, String.valueOf(location.getUsedSatellites()));
        extraMap.put(WzOutLocation.DGPS_AGE, String.valueOf(location.getDiffAge()));
        mChipDiffDataManager.saveLocation(new WzOutLocation(location, null, extraMap));
    }

    @Override
    public void saveCloudLog(String code, String message) throws Exception {
        // timeCount is the current time in milliseconds.
        mChipDiffDataManager.saveCloudLog(code, message, System.currentTimeMillis());
    }

    @Override
    public void stop() throws Exception {
        // Unregistering first stops flow events from reaching a closed manager.
        PopEventBus.getDefault().unregister(this);
        mChipDiffDataManager.closeDataManager();
    }
}
