/*
 * Runs a repeating job on its own HandlerThread that reads the network flow rows stored through
 * WzDBHelper and sums the current track's flow size for each of four categories. It sends the
 * non-zero sums in one uploadNetworkFlows call, then deletes that track's rows up to the highest
 * id seen while summing. Each run reschedules itself after the server-configured interval in
 * seconds, whether or not it uploaded. The constructors start the thread and post the first run
 * only when the network is reported available. startUpLoader, cancelUpLoader and quit post, remove
 * or end that schedule on the same handler.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.DefResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically sums the stored network flow of the current track per category, uploads the sums in
 * one call, then clears the rows it summed.
 */
public class WzNetworkFlowUploader extends BaseDataUploader {

    /**
     * Names both the log entries and the worker thread.
     */
    private static final String TAG = "WzNetworkFlowUploader";

    /**
     * Track whose flow is reported; 0 makes every run skip the upload and only reschedule.
     */
    private long              mTrackId;
    /**
     * Device id written into each NetworkFlow; only the first constructor also passes it to the
     * base constructor.
     */
    private String            mDeviceId;

    /**
     * Single task instance, so removeCallbacks with it clears any earlier post before a new one is
     * queued.
     */
    private WzNetworkFlowUploadTask mWzNetworkFlowUploadTask;

    /**
     * Looper thread that runs every upload, keeping database and network calls off the caller's
     * thread until quit ends it.
     */
    private HandlerThread handlerThread;
    private Handler       mHandler;

    /**
     * The thread and handler must exist before startUpLoader is called, since that posts to
     * mHandler.
     */
    public WzNetworkFlowUploader(Context context, String appKey, String appSecret, long trackId, String deviceId, WzSdkType wzSdkType) {
        super(context, appKey, appSecret, deviceId, wzSdkType.name());
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new WzNetworkFlowUploadTask();

        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    /**
     * Same setup as the first constructor, but the base class is built from the given ServerConfig
     * and wzSdkType is not used.
     */
    public WzNetworkFlowUploader(Context context, String appKey, String appSecret, long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new WzNetworkFlowUploadTask();

        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public class WzNetworkFlowUploadTask implements Runnable {

        @Override
        public void run() {
            // A track id of 0 skips the work below but still falls through to the reschedule at
            // the end.
            if (0 != mTrackId) {
                try {
                    // With no stored flow rows this list is empty, and nothing is uploaded or
                    // deleted.
                    List<Long> distinctTracks = mWzDBHelper.getDistinctTracksForNetworkFlow();
                    if (null != distinctTracks && distinctTracks.size() > 0) {

                        List<NetworkFlow> networkFlowList = new ArrayList<>();
                        long maxFlowId;

                        // Holding the helper's lock keeps inserts out until the last summed row id
                        // is read, so rows stored later are neither summed nor deleted.
                        synchronized (mWzDBHelper) {
                            for (long trackId : distinctTracks) {
                                // Other tracks are neither summed here nor deleted below; example:
                                // stored tracks [3, 7] with mTrackId 7 send only track 7's sums.
                                if (trackId == mTrackId) {
                                    // One timestamp shared by all entries of this run.
                                    long currentTime = System.currentTimeMillis();

                                    // Each call appends an entry only when its category sum is
                                    // above 0, so the list ends with 0 to 4 entries.
                                    addNetworkFlow(trackId, NetworkFlowType.IN_NTRIP.name(), networkFlowList, currentTime);
                                    addNetworkFlow(trackId, NetworkFlowType.OUT_NTRIP.name(), networkFlowList, currentTime);
                                    addNetworkFlow(trackId, NetworkFlowType.IN.name(), networkFlowList, currentTime);
                                    addNetworkFlow(trackId, NetworkFlowType.OUT.name(), networkFlowList, currentTime);
                                }
                            }
                            maxFlowId = mWzDBHelper.getMaxFlowId();
                        }

                        // An empty list means every category summed to 0; then no call is made and
                        // no rows are deleted.
                        if (networkFlowList.size() > 0) {
                            Result result = mShadowService.uploadNetworkFlows(networkFlowList);
                            Ulog.d(TAG,result.getCode() + "_" + result.getMessage());
                            // The delete below runs only when this check returns without throwing;
                            // otherwise the rows stay and are summed again on a later run.
                            DefResultUtil.checkApiResult(result);

                            // Clears only the uploaded track's rows, up to the last one summed.
                            mWzDBHelper.deleteFlowsByTrackId(mTrackId, maxFlowId);
                        }
                    }
                } catch (WzException e) {
                    // Failures are only reported on the event bus; the stored rows are kept and
                    // the reschedule below still runs.
                    PopEventBus.debug("report log to server failed. " + e.getCode() + "-" + e.getMessage());
                } catch (Exception e) {
                    PopEventBus.debug("report device location to server failed.", e);
                }
            }

            // Removing first keeps at most one pending post of this task, even if startUpLoader
            // queued one meanwhile; the 1000L factor gives a long millisecond delay, e.g. 60
            // seconds becomes 60000 ms.
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            mHandler.postDelayed(mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    /**
     * Appends one NetworkFlow carrying the summed size of the track's rows in this category, with
     * a null extra field; a sum of 0 or less adds nothing.
     */
    private void addNetworkFlow(long trackId, String category, List<NetworkFlow> networkFlowList, long currentTime) {
        long sumFlowSize = mWzDBHelper.countFlowSize(trackId, category);
        if (sumFlowSize > 0) {
            networkFlowList.add(new NetworkFlow(mAppKey, mDeviceId, trackId, currentTime, category, sumFlowSize, null));
        }
    }

    /**
     * Replaces any pending run with one due after the configured interval, so repeated calls do
     * not stack runs.
     */
    @Override
    protected void startUpLoader() {
        if (mWzNetworkFlowUploadTask != null) {
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            mHandler.postDelayed(mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    /**
     * Removes only the pending upload run; the thread keeps running, so startUpLoader can queue it
     * again.
     */
    @Override
    protected void cancelUpLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
        }
    }

    /**
     * Stops following the network, drops every pending message and stops the looper; later posts
     * to this handler are not processed.
     */
    @Override
    public void quit() {
        super.quit();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }
}
