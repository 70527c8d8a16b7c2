/*
 * Turns each status code and message into one JSON row that also carries the app key, device id,
 * track id and SDK type fixed at construction, and inserts that row into the shared WzDBHelper
 * database. The uploader built with the service reads those rows back and sends them, so the
 * service itself only writes; quit stops the uploader.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzCloudLogUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

/**
 * Stores status codes of one track as JSON cloud log rows and owns the uploader that sends them.
 */
public class WzCloudLogService {

    private String mAppKey;

    private Long mTrackId;

    private String mDeviceId;

    private WzSdkType mWzSdkType;

    private WzDBHelper mWzDBHelper;

    private WzCloudLogUploader mWzCloudLogUploader;

    public WzCloudLogService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType) {
        // With no server config, the uploader uses the built-in upload settings.
        this(context, appKey, trackId, deviceId, wzSdkType,
                new WzCloudLogUploader(context, appKey, appSecret, deviceId, wzSdkType));
    }

    public WzCloudLogService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        // With a server config, the upload switch and interval come from it.
        this(context, appKey, trackId, deviceId, wzSdkType,
                new WzCloudLogUploader(context, appKey, appSecret, serverConfig));
    }

    private WzCloudLogService(Context context, String appKey, Long trackId, String deviceId, WzSdkType wzSdkType, WzCloudLogUploader wzCloudLogUploader) {
        this.mAppKey = appKey;
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;
        this.mWzSdkType = wzSdkType;
        this.mWzDBHelper = WzDBHelper.getInstance(context);
        this.mWzCloudLogUploader = wzCloudLogUploader;
    }

    public void insertCloudLog(String code, String message, long timeCount) {
        // Stamps the row with the current time; insertCloudLogWithTime takes an earlier moment
        // instead.
        insertCloudLogWithTime(code, message, timeCount, new Date());
    }

    public void insertCloudLogWithTime(String code, String message, long timeCount, Date createTime) {
        JSONObject cloudLog = new JSONObject();
        cloudLog.put("appKey", mAppKey);
        cloudLog.put("deviceId", mDeviceId);
        cloudLog.put("trackId", mTrackId);
        cloudLog.put("sdkType", mWzSdkType.name());
        cloudLog.put("code", code);
        cloudLog.put("message", message);
        cloudLog.put("timeCount", timeCount);
        // Stored as epoch milliseconds; a null createTime throws NullPointerException before
        // anything is inserted.
        cloudLog.put("createTime", createTime.getTime());

        mWzDBHelper.insertCloudLog(cloudLog.toJSONString());
    }

    public void quit() {
        // Stops only the uploader; stored rows stay in the database.
        mWzCloudLogUploader.quit();
    }
}
