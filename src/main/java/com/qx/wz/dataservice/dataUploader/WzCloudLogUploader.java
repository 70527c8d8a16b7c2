/*
 * Each pass reads up to DB_SELECT_LIMIT stored cloud log rows, sends their JSON texts in one
 * uploadCloudLogs call and then deletes exactly those rows; the switch and interval come from the
 * server config.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.util.DefResultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every uploadLogSecond seconds, while needUploadLog, uploads the oldest stored cloud logs.
 */
public class WzCloudLogUploader extends PeriodicUploader {

    private static final String TAG = "WzCloudLogUploader";

    public WzCloudLogUploader(Context context, String appKey, String appSecret, String deviceId, WzSdkType wzSdkType) {
        super(TAG, context, appKey, appSecret, deviceId, wzSdkType);
    }

    public WzCloudLogUploader(Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        super(TAG, context, appKey, appSecret, serverConfig);
    }

    @Override
    protected void uploadOldest() throws Exception {
        List<CloudLogDO> cloudLogDOs = mWzDBHelper.selectCloudLogs(DatabaseDefaultValue.DB_SELECT_LIMIT);
        // An empty or null result sends nothing, and the next pass is still scheduled.
        if (null != cloudLogDOs && cloudLogDOs.size() > 0) {
            List<String> cloudLogs = new ArrayList<>();
            for (CloudLogDO cloudLogDO : cloudLogDOs) {
                cloudLogs.add(cloudLogDO.getJson());
            }
            DefResultUtil.checkApiResult(mShadowService.uploadCloudLogs(cloudLogs));
            // Deletes only the rows selected above, so rows inserted during the call wait for the
            // next pass.
            mWzDBHelper.deleteCloudLogs(cloudLogDOs);
        }
    }

    @Override
    protected boolean isUploadEnabled() {
        // Read at each start; false keeps startUpLoader from scheduling.
        return mServerConfig.isNeedUploadLog();
    }

    @Override
    protected long intervalSecond() {
        return mServerConfig.getUploadLogSecond();
    }
}
