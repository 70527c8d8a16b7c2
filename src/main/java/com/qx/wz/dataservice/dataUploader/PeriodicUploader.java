/*
 * Runs one upload task on its own HandlerThread named by the tag. Each pass calls uploadOldest,
 * logs any failure through PopEventBus and schedules the next pass one interval later. The network
 * callback from BaseDataUploader starts the cycle when the network returns and cancels it when the
 * network is lost, and quit ends the thread. Subclasses choose the rows, the switch and the
 * interval.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.util.internal.net.NetworkManager;

/**
 * Base of the uploaders that periodically send the oldest stored rows in one call, then delete the
 * rows they sent. Nothing is scheduled while the server config turns the upload off.
 */
public abstract class PeriodicUploader extends BaseDataUploader {

    private final String tag;

    private HandlerThread handlerThread;
    private Handler       mHandler;

    private final Runnable mUploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                uploadOldest();
            } catch (WzException e) {
                PopEventBus.debug(tag + " upload to server failed. " + e.getCode() + "-" + e.getMessage());
            } catch (Exception e) {
                PopEventBus.debug(tag + " upload to server failed.", e);
            }

            // Removing first keeps at most one pass queued, even if startUpLoader posted one
            // meanwhile.
            mHandler.removeCallbacks(mUploadTask);
            // An interval of 60 seconds queues the next pass 60000 ms later.
            mHandler.postDelayed(mUploadTask, intervalSecond() * 1000L);
        }
    };

    PeriodicUploader(String tag, Context context, String appKey, String appSecret, String deviceId, WzSdkType wzSdkType) {
        super(context, appKey, appSecret, deviceId, wzSdkType.name());
        this.tag = tag;
        init();
    }

    PeriodicUploader(String tag, Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        this.tag = tag;
        init();
    }

    private void init() {
        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // Starts at once only if the network is already up; otherwise the network callback starts
        // it later.
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    /**
     * Sends the oldest rows and deletes them. A failed upload throws before the delete, so the
     * rows stay for the next pass.
     */
    protected abstract void uploadOldest() throws Exception;

    protected abstract boolean isUploadEnabled();

    protected abstract long intervalSecond();

    @Override
    protected void startUpLoader() {
        // mHandler is null while the base constructor runs, and the network callback may already
        // call this then.
        if (mHandler != null && isUploadEnabled()) {
            mHandler.removeCallbacks(mUploadTask);
            // The first pass runs one interval after start, not immediately.
            mHandler.postDelayed(mUploadTask, intervalSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUploadTask);
        }
    }

    @Override
    public void quit() {
        super.quit();
        if (mHandler != null) {
            // Drops every queued pass, then quits the looper so the thread ends.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }
}
