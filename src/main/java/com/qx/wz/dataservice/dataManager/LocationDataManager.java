/*
 * Singleton data manager that adds location storage to network-flow and cloud-log storage,
 * forwarding saveLocation, saveCloudLog and saveNetworkFlow directly to the service that owns each
 * kind of record. Construction happens once, inside the synchronized getter. It creates the
 * services in the order network flow, cloud log, location from the same credentials, ids and SDK
 * type. closeDataManager quits all three services and nulls the static reference, so a later
 * getter call rebuilds the manager with whatever arguments it then receives.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;

public class LocationDataManager implements BaseDataManager {

    private Context mContext;

    private String mAppKey;

    private WzNetworkFlowService mWzNetworkFlowService;

    private WzLocationService mWzLocationService;

    private WzCloudLogService mWzCloudLogService;

    /**
     * Shared instance; set on the first getter call and cleared by closeDataManager.
     */
    private static LocationDataManager mLocationDataManager;


    private LocationDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        this.mContext = context;
        this.mAppKey = appKey;

        initWzNetworkFlowService(context, appKey, appSecret, deviceId, trackId, wzSdkType);
        initWzCloudLogService(context, appKey, appSecret, deviceId, trackId, wzSdkType);
        initWzLocationService(context, appKey, appSecret, deviceId, trackId, wzSdkType);
    }

    /**
     * Only the creating call's arguments are used; subsequent calls return the existing instance
     * unchanged until closeDataManager runs.
     */
    public static synchronized LocationDataManager getLocationDataManager(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mLocationDataManager) {
            mLocationDataManager = new LocationDataManager(context, appKey, appSecret, deviceId, trackId, wzSdkType);
        }

        return mLocationDataManager;
    }

    /**
     * Not part of BaseDataManager; callers need the concrete type to store locations.
     */
    public void saveLocation(WzOutLocation wzOutLocation) throws Exception {
        mWzLocationService.insertLocation(wzOutLocation);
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
        // Quits network flow, cloud log and location in that order. An exception from any quit
        // stops the sequence, so later services keep running and the singleton is not cleared.
        mWzNetworkFlowService.quit();
        mWzCloudLogService.quit();
        mWzLocationService.quit();

        // After this, getLocationDataManager builds a new instance instead of returning this one.
        mLocationDataManager = null;
    }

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

    /**
     * Always creates the service when called from the constructor, since the field is still null
     * at that point.
     */
    private WzLocationService initWzLocationService(Context context, String appKey, String appSecret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzLocationService) {
            mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId, wzSdkType);
        }

        return mWzLocationService;
    }
}
