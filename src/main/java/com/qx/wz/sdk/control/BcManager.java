/*
 * Listens for a broadcast that switches the location algorithms into a mock mode by shutting down
 * one real input source. The constructor stores the context, the algorithm manager and the SDK
 * manager. register() only subscribes when all three are present, and it deletes the mock status
 * log so each registration starts with an empty record. On a command, the receiver appends the
 * mocked source name to that log and asks WZAlgorithManager to stop the matching source.
 * unregister() must be called before the context is discarded, because the receiver stays
 * registered until then.
 */
package com.qx.wz.sdk.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.core.FileLogWriter;
import com.qx.wz.sdk.core.StoragePathUtils;
import com.qx.wz.utils.log.WZULog;

/**
 * broadcast controller, mainly for controller mock mode of algorithm.
 */
public final class BcManager {

    private MockReceiver receiver;

    private Context context;
    private WZAlgorithManager algoManager;
    private SdkManager config;

    /**
     * A null argument leaves its field null, which turns register() into a no-op instead of
     * failing here.
     */
    public BcManager(Context context, WZAlgorithManager algoManager, SdkManager config){
        if(null != context){
            this.context = context;
        }
        if(null != algoManager){
            this.algoManager = algoManager;
        }
        if(null != config){
            this.config = config;
        }
        receiver = new MockReceiver();
    }

    /**
     * Guards register() and unregister() so the receiver is added and removed at most once for
     * each pair of calls.
     */
    private boolean registered;

    public final void register() {
        try {
            if (registered) {
                return;
            }
            if (null == context || null == algoManager || null == config) {
                return;
            }

            registered = true;

            // 注册广播
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qx.wz.sdk.cast");
            // sent by a tester app, so it must be exported from API 33 on; only a sender holding
            // the app's signature permission (AndroidManifest.xml) is heard
            String permission = context.getPackageName() + ".permission.SDK_CAST";
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, permission, null);
            }
            // The receiver writes to this same path; deleting it here clears status left by an
            // earlier registration.
            String path = new StoragePathUtils().getStorageRoot(context) + "/1wz_yl/mockStatus.log";
            FileLogWriter.getInstance().deleteFile(path);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    public final void unregister() {
        try {
            if (registered) {
                registered = false;
                // 注销广播
                if (null != context) {
                    context.unregisterReceiver(receiver);
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    private final class MockReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (null != intent) {
                    // A missing extra yields 0, which matches no case, so absent or unknown
                    // commands are ignored. Command 1 writes GPS and stops the NMEA source;
                    // command 2 writes SENSOR and stops both PDR and VDR.
                    int action = intent.getIntExtra("action", 0);
                    switch (action) {
                        case 1:// 模拟GPS
                            String mock = "GPS";
                            if (!TextUtils.isEmpty(mock)) {
                                String path = new StoragePathUtils().getStorageRoot(context) + "/1wz_yl/mockStatus.log";
                                FileLogWriter.getInstance().write(path, mock);
                            }
                            if (null != algoManager) {
                                algoManager.stopGps();
                            }
                            break;
                        case 2:// 模拟惯导
                            mock = "SENSOR";
                            if (!TextUtils.isEmpty(mock)) {
                                String path = new StoragePathUtils().getStorageRoot(context) + "/1wz_yl/mockStatus.log";
                                FileLogWriter.getInstance().write(path, mock);
                            }

                            if (null != algoManager) {
                                algoManager.stopPdrAndVdr();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    }
}
