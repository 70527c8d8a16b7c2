/*
 * Writes network flow rows into the shared WzDBHelper database, with the app key and track id
 * fixed at construction and the device id, category, size and extra given per call. The
 * WzNetworkFlowUploader it owns, built with the same track and device, sends them, and quit stops
 * that uploader.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzNetworkFlowUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

/**
 * Stores network flow rows of one track and owns the uploader that sends them.
 */
public class WzNetworkFlowService {

    private String mAppKey;

    private Long mTrackId;

    private WzDBHelper mWzDBHelper;

    private WzNetworkFlowUploader mWzNetworkFlowUploader;

    public WzNetworkFlowService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType) {
        this(context, appKey, trackId,
                new WzNetworkFlowUploader(context, appKey, appSecret, trackId, deviceId, wzSdkType));
    }

    public WzNetworkFlowService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        this(context, appKey, trackId,
                new WzNetworkFlowUploader(context, appKey, appSecret, trackId, deviceId, wzSdkType, serverConfig));
    }

    private WzNetworkFlowService(Context context, String appKey, Long trackId, WzNetworkFlowUploader wzNetworkFlowUploader) {
        this.mAppKey = appKey;
        this.mTrackId = trackId;
        this.mWzDBHelper = WzDBHelper.getInstance(context);
        this.mWzNetworkFlowUploader = wzNetworkFlowUploader;
    }

    public void insertNetworkFlow(String deviceId, String category, long flowSize, String extra) {
        // The row's device id is the one passed here, not the one given to the constructor, which
        // only goes to the uploader.
        mWzDBHelper.insertNetworkFlow(mAppKey, deviceId, mTrackId, category, flowSize, extra);
    }

    public void quit() {
        // Stored rows stay in the database after quit.
        mWzNetworkFlowUploader.quit();
    }
}
