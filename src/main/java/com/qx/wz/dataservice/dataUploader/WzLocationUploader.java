package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.DefResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically uploads the oldest stored waypoints in one call, then deletes the rows it sent.
 */
public class WzLocationUploader extends BaseDataUploader {

    private static final String TAG = "WzLocationUploader";

    private WzLocationUploadTask mWzLocationUploadTask;

    private HandlerThread handlerThread;
    private Handler       mHandler;

    public WzLocationUploader(Context context, String appKey, String appSecret, String deviceId, WzSdkType wzSdkType) {
        super(context, appKey, appSecret, deviceId, wzSdkType.name());
        init();
    }

    public WzLocationUploader(Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        init();
    }

    private void init() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzLocationUploadTask = new WzLocationUploadTask();

        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public class WzLocationUploadTask implements Runnable {

        @Override
        public void run() {
            try {
                List<WaypointDO> waypointDOs = mWzDBHelper.selectWaypoints(DatabaseDefaultValue.DB_SELECT_LIMIT);
                if (null != waypointDOs && waypointDOs.size() > 0) {
                    List<String> waypoints = new ArrayList<>();
                    for (WaypointDO waypointDO : waypointDOs) {
                        waypoints.add(waypointDO.getJson());
                    }

                    Result result = mShadowService.uploadWaypoints(waypoints);
                    Ulog.d(TAG, result.getCode() + "_" + result.getMessage());
                    // A failed upload throws before the delete, so the rows stay for the next pass.
                    DefResultUtil.checkApiResult(result);

                    mWzDBHelper.deleteWaypoints(waypointDOs);
                }
            } catch (WzException e) {
                PopEventBus.debug("report device location to server failed. " + e.getCode() + "-" + e.getMessage());
            } catch (Exception e) {
                PopEventBus.debug("report device location to server failed.", e);
            }

            mHandler.removeCallbacks(mWzLocationUploadTask);
            mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
        }
    }

    /**
     * Nothing is scheduled while the server config turns location upload off.
     */
    @Override
    protected void startUpLoader() {
        if (mWzLocationUploadTask != null && mServerConfig.isNeedUploadLocation()) {
            mHandler.removeCallbacks(mWzLocationUploadTask);
            mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mWzLocationUploadTask);
        }
    }

    @Override
    public void quit() {
        super.quit();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }
}
