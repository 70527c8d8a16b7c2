/*
 * A bound service whose local binder hands its own object to WZAlgorithManager. attachManager is
 * called from the connection callback and starts the manager's algorithms. detachManager stops
 * them before the manager unbinds.
 */
package com.qx.wz.sdk.control;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qx.wz.utils.log.WZULog;

public class WZLocationService extends Service {

    private final IBinder binder = new LocalBinder();
    private WZAlgorithManager algoManager;

    public IBinder onBind(Intent intent) {
        WZULog.d("return mBinder " + binder);
        return binder;
    }

    public final class LocalBinder extends Binder {
        public final WZLocationService getService() {
            return WZLocationService.this;
        }
    }

    /**
     * The stored manager is kept after detach; a later attach replaces it and starts algorithms
     * again.
     */
    public final void attachManager(WZAlgorithManager algo) {
        try {
            algoManager = algo;
            algoManager.startAlgorithms();
        } catch (Exception e) {
            WZULog.e(e);
        }
    }


    public final void detachManager() {
        try {
            if (algoManager != null) {
                algoManager.stopAlgorithms();
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }
}
