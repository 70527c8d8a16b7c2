/*
 * Keeps one process-wide instance that owns a network-flow, a cloud-log and a location service and
 * forwards each save call straight to the matching one. The getters build the instance only on the
 * first call. Later calls ignore their arguments, including any ServerConfig, and return the
 * existing object. closeDataManager quits all three services and clears the static reference, so
 * the next getter call builds a fresh instance with new services. Callers still holding the old
 * reference are left with services that have already quit.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

public class ChipDiffDataManager implements BaseDataManager {

    private Context mContext;

    private String mAppKey;

    private WzNetworkFlowService mWzNetworkFlowService;

    private WzLocationService mWzLocationService;

    private WzCloudLogService mWzCloudLogService;

    /**
     * Set by the synchronized getters and reset to null by closeDataManager; while it is non-null,
     * getter arguments have no effect.
     */
    private static ChipDiffDataManager mChipDiffDataManager;


    /**
     * Private, so instances come only from the getters. Services are created in the order network
     * flow, cloud log, location, each receiving the same credentials, ids, SDK type and
     * possibly-null serverConfig.
     */
    private ChipDiffDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        this.mContext = context;
        this.mAppKey = appKey;

        initWzNetworkFlowService(context, appKey, appSecret, deviceId, trackId, wzSdkType, serverConfig);
        initWzCloudLogService(context, appKey, appSecret, deviceId, trackId, wzSdkType, serverConfig);
        initWzLocationService(context, appKey, appSecret, deviceId, trackId, wzSdkType, serverConfig);
    }

    /**
     * Passes a null serverConfig, which makes each init method use the service constructors
     * without a ServerConfig.
     */
    public static synchronized ChipDiffDataManager getChipDiffDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mChipDiffDataManager) {
            mChipDiffDataManager = new ChipDiffDataManager(context, appKey, appSecret, deviceId, trackId, wzSdkType, null);
        }

        return mChipDiffDataManager;
    }

    /**
     * serverConfig only takes effect if this call is the one that creates the instance; if an
     * instance already exists, the passed config is silently ignored.
     */
    public static synchronized ChipDiffDataManager getChipDiffDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mChipDiffDataManager) {
            mChipDiffDataManager = new ChipDiffDataManager(context, appKey, appSecret, deviceId, trackId, wzSdkType, serverConfig);
        }

        return mChipDiffDataManager;
    }

    public void saveLocation(WzOutLocation wzOutLocation) throws Exception {
        mWzLocationService.insertLocation(wzOutLocation);
    }

    @Override
    public void saveCloudLog(String code, String message, long timeCount) throws Exception {
        mWzCloudLogService.insertCloudLog(code, message, timeCount);
    }


    /**
     * Extra overload outside BaseDataManager that records an explicit createTime via
     * insertCloudLogWithTime instead of the default insert.
     */
    public void saveCloudLog(String code, String message, long timeCount, Date createTime) throws Exception {
        mWzCloudLogService.insertCloudLogWithTime(code, message, timeCount, createTime);
    }

    @Override
    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra) throws Exception {
        mWzNetworkFlowService.insertNetworkFlow(deviceId, category, flowSize, extra);
    }

    @Override
    public void closeDataManager() throws Exception {
        // Quits flow, then cloud log, then location. If one quit throws, the later services stay
        // running and the static reference is not cleared.
        mWzNetworkFlowService.quit();
        mWzCloudLogService.quit();
        mWzLocationService.quit();

        // Clearing the singleton lets the next getter call rebuild everything, possibly with
        // different arguments.
        mChipDiffDataManager = null;
    }

    /**
     * The null check can only pass here because the constructor is the sole caller and the field
     * starts null. The return value is not used by the constructor.
     */
    private WzNetworkFlowService initWzNetworkFlowService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mWzNetworkFlowService) {
            // A null config selects the shorter service constructor, matching the getter overload
            // that omits ServerConfig.
            if (serverConfig == null) {
                mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
            } else {
                mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, appSecret, trackId, deviceId, wzSdkType, serverConfig);
            }
        }

        return mWzNetworkFlowService;
    }

    private WzCloudLogService initWzCloudLogService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mWzCloudLogService) {
            if (serverConfig == null) {
                mWzCloudLogService = new WzCloudLogService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
            } else {
                mWzCloudLogService = new WzCloudLogService(context, appKey, appSecret, trackId, deviceId, wzSdkType, serverConfig);
            }
        }

        return mWzCloudLogService;
    }

    private WzLocationService initWzLocationService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mWzLocationService) {
            if (serverConfig == null) {
                mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
            } else {
                mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId, wzSdkType, serverConfig);
            }
        }

        return mWzLocationService;
    }
}
