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

    private static final int NETWORK_FLOW_EVENT = 11;

    private String mDeviceId;

    private ChipDiffDataManager mChipDiffDataManager;

    public WzDataServiceHelper() {
    }

    /**
     * key is the server config (or null), map holds the product under "algo_type".
     */
    @Override
    public void init(Context context, String apiKey, String productId, String mobileType, Object key, Map<String, Object> map) throws Exception {
        mDeviceId = mobileType;
        WzSdkType wzSdkType = map.get("algo_type") == ModuleType.PDR ? WzSdkType.ANDROID_PDR_SDK : WzSdkType.ANDROID_VDR_SDK;
        mChipDiffDataManager = ChipDiffDataManager.getChipDiffDataManager(context, apiKey, productId, mobileType,
                CommonUtils.generateTrackId(), wzSdkType, (ServerConfig) key);
        PopEventBus.getDefault().register(this);
    }

    /**
     * Network flow records: message is the direction, extra the byte count.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.getType() == NETWORK_FLOW_EVENT) {
            try {
                mChipDiffDataManager.saveNetworkFlow(mDeviceId, event.getMessage(), Long.parseLong(event.getExtra()), null);
            } catch (Exception e) {
                PopEventBus.debug(e);
            }
        }
    }

    @Override
    public void setListener(WZLocation newListener) throws Exception {
        Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.put(WzOutLocation.FIX_QUALITY, String.valueOf(newListener.getFixQuality()));
        extraMap.put(WzOutLocation.SATELLITES_IN_USE, String.valueOf(newListener.getUsedSatellites()));
        extraMap.put(WzOutLocation.DGPS_AGE, String.valueOf(newListener.getDiffAge()));
        mChipDiffDataManager.saveLocation(new WzOutLocation(newListener, null, extraMap));
    }

    @Override
    public void authenticate(String id, String sso) throws Exception {
        mChipDiffDataManager.saveCloudLog(id, sso, System.currentTimeMillis());
    }

    @Override
    public void stop() throws Exception {
        PopEventBus.getDefault().unregister(this);
        mChipDiffDataManager.closeDataManager();
    }
}
