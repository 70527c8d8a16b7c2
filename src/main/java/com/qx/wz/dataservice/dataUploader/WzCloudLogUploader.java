package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dbservice.common.DatabaseDefaultValue;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.DefResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically uploads the oldest stored cloud logs in one call, then deletes the rows it sent.
 */
public class WzCloudLogUploader extends BaseDataUploader {

    private static final String TAG = "WzCloudLogUploader";

    private WzCloudLogUploadTask mWzCloudLogUploadTask;

    private HandlerThread handlerThread;
    private Handler       mHandler;

    public WzCloudLogUploader(Context context, String appKey, String appSecret, String deviceId, WzSdkType wzSdkType) {
        super(context, appKey, appSecret, deviceId, wzSdkType.name());
        init();
    }

    public WzCloudLogUploader(Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        init();
    }

    private void init() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzCloudLogUploadTask = new WzCloudLogUploadTask();

        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public class WzCloudLogUploadTask implements Runnable {

        @Override
        public void run() {
            try {
                List<CloudLogDO> cloudLogDOs = mWzDBHelper.selectCloudLogs(DatabaseDefaultValue.DB_SELECT_LIMIT);
                if (null != cloudLogDOs && cloudLogDOs.size() > 0) {
                    List<String> cloudLogs = new ArrayList<>();
                    for (CloudLogDO cloudLogDO : cloudLogDOs) {
                        cloudLogs.add(cloudLogDO.getJson());
                    }

                    Result result = mShadowService.uploadCloudLogs(cloudLogs);
                    Ulog.d(TAG, result.getCode() + "_" + result.getMessage());
                    // A failed upload throws before the delete, so the rows stay for the next pass.
                    DefResultUtil.checkApiResult(result);

                    mWzDBHelper.deleteCloudLogs(cloudLogDOs);
                }
            } catch (WzException e) {
                PopEventBus.debug("report cloud log to server failed. " + e.getCode() + "-" + e.getMessage());
            } catch (Exception e) {
                PopEventBus.debug("report cloud log to server failed.", e);
            }

            mHandler.removeCallbacks(mWzCloudLogUploadTask);
            mHandler.postDelayed(mWzCloudLogUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    /**
     * Nothing is scheduled while the server config turns log upload off.
     */
    @Override
    protected void startUpLoader() {
        if (mWzCloudLogUploadTask != null && mServerConfig.isNeedUploadLog()) {
            mHandler.removeCallbacks(mWzCloudLogUploadTask);
            mHandler.postDelayed(mWzCloudLogUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mWzCloudLogUploadTask);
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
