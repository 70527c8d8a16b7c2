/*
 * Singleton data manager that owns only a network-flow service and a cloud-log service; it has no
 * location storage and no ServerConfig option. The first getter call builds both services from its
 * arguments. Later calls return that same instance and ignore new arguments. closeDataManager
 * quits both services and clears the static reference so the next getter call starts over.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;

public class GeneralDataManager implements BaseDataManager {

    private Context mContext;

    private String mAppKey;

    private String mDeviceId;

    private Long mTrackId;

    private WzNetworkFlowService mWzNetworkFlowService;

    private WzCloudLogService mWzCloudLogService;

    /**
     * Shared instance; null before the first getter call and after closeDataManager.
     */
    private static GeneralDataManager mGeneralDataManager;


    private GeneralDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        this.mContext = context;
        this.mAppKey = appKey;
        this.mDeviceId = deviceId;
        this.mTrackId = trackId;

        initWzNetworkFlowService(context, appKey, appSecret, deviceId, trackId, wzSdkType);

        initWzCloudLogService(context, appKey, appSecret, deviceId, trackId, wzSdkType);
    }

    /**
     * Arguments matter only on the call that creates the instance; deviceId and trackId are kept
     * in fields as well as passed to the services.
     */
    public static synchronized GeneralDataManager getGeneralDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType){
        if (null == mGeneralDataManager) {
            mGeneralDataManager = new GeneralDataManager(context, appKey, appSecret, deviceId, trackId, wzSdkType);
        }

        return mGeneralDataManager;
    }

    @Override
    public void saveCloudLog(String code, String message, long timeCount) throws Exception {
        mWzCloudLogService.insertCloudLog(code, message, timeCount);
    }

    @Override
    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra) throws Exception {
        mWzNetworkFlowService.insertNetworkFlow(deviceId, category, flowSize, extra);
    }

    @Override
    public void closeDataManager() throws Exception {
        // Cloud log quits before network flow. An exception from the first quit skips the second
        // one and leaves mGeneralDataManager set.
        mWzCloudLogService.quit();
        mWzNetworkFlowService.quit();

        mGeneralDataManager = null;
    }

    /**
     * The constructor is the only caller, so the field is always null here and a service is always
     * created.
     */
    private WzNetworkFlowService initWzNetworkFlowService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzNetworkFlowService) {
            mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
        }

        return mWzNetworkFlowService;
    }

    private WzCloudLogService initWzCloudLogService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzCloudLogService) {
            mWzCloudLogService = new WzCloudLogService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
        }

        return mWzCloudLogService;
    }
}
