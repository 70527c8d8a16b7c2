/*
 * Each pass reads up to DB_SELECT_LIMIT stored waypoint rows, sends their JSON texts in one
 * uploadWaypoints call and then deletes exactly those rows; the switch and interval come from the
 * server config.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.util.DefResultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every uploadLocationSecond seconds, while needUploadLocation, uploads the oldest stored waypoints.
 */
public class WzLocationUploader extends PeriodicUploader {

    private static final String TAG = "WzLocationUploader";

    public WzLocationUploader(Context context, String appKey, String appSecret, String deviceId, WzSdkType wzSdkType) {
        super(TAG, context, appKey, appSecret, deviceId, wzSdkType);
    }

    public WzLocationUploader(Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        super(TAG, context, appKey, appSecret, serverConfig);
    }

    @Override
    protected void uploadOldest() throws Exception {
        List<WaypointDO> waypointDOs = mWzDBHelper.selectWaypoints(DatabaseDefaultValue.DB_SELECT_LIMIT);
        // No rows means no call, and the next pass is scheduled anyway.
        if (null != waypointDOs && waypointDOs.size() > 0) {
            List<String> waypoints = new ArrayList<>();
            for (WaypointDO waypointDO : waypointDOs) {
                waypoints.add(waypointDO.getJson());
            }
            DefResultUtil.checkApiResult(mShadowService.uploadWaypoints(waypoints));
            // Only the selected rows are deleted, so waypoints stored during the call stay for the
            // next pass.
            mWzDBHelper.deleteWaypoints(waypointDOs);
        }
    }

    @Override
    protected boolean isUploadEnabled() {
        // Checked in startUpLoader; false means nothing is scheduled there.
        return mServerConfig.isNeedUploadLocation();
    }

    @Override
    protected long intervalSecond() {
        // In seconds; PeriodicUploader multiplies by 1000 for the handler delay.
        return mServerConfig.getUploadLocationSecond();
    }
}
