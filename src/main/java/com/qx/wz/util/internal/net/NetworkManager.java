/*
 * Watches connectivity broadcasts and relays each change to registered callbacks on a background
 * thread. init must run once with a context before getIntance, which otherwise throws. The first
 * registerCallback registers the broadcast receiver and starts a HandlerThread. The receiver
 * caches the latest availability and posts it to that thread, whose handler calls every callback
 * in order. Removing the last callback closes everything, and isNetworkAvailable serves the cached
 * value only while broadcasts are being received, otherwise querying the system directly.
 */
package com.qx.wz.util.internal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkManager {
    /**
     * Only the application context of whatever init receives is stored, and a later init call
     * replaces it.
     */
    private static Context mContext;
    private static NetworkManager sManager;
    final int INIT = 0;
    final int RECIEVERSYSTEMBC = 1;
    final int UNRECIEVERSYSTEMBC = 2;
    volatile boolean mReceiverRegistered;
    /**
     * Tracks whether mNetworkStatus can be used. It becomes RECIEVERSYSTEMBC on the first
     * broadcast and UNRECIEVERSYSTEMBC on close, and isNetworkAvailable trusts the cache only in
     * the first state.
     */
    int mNetworkFlag = INIT;
    List<NetworkChangedCallback> mCallBacks;
    boolean mNetworkStatus;
    Handler mHandler;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NetworkManager getIntance() {
        if (mContext == null) {
            throw new NullPointerException("please call init function");
        }

        if (sManager == null) {
            synchronized (NetworkManager.class) {
                if (sManager == null) {
                    sManager = new NetworkManager();
                }
            }
        }
        return sManager;
    }

    NetworkManager() {
        mNetworkFlag = INIT;
        mCallBacks = Collections
                .synchronizedList(new ArrayList<NetworkChangedCallback>());
    }

    public void registerCallback(NetworkChangedCallback callback) {
        if (callback == null) {
            return;
        }

        // The receiver is registered before the handler exists and before the callback is added. A
        // broadcast arriving in that gap updates the cached status but is not forwarded, because
        // the receiver requires both a handler and a non-empty list.
        if (!mReceiverRegistered) {
            registerNetworkReceiver();
        }

        initHandler();

        mCallBacks.add(callback);
    }

    public void unregisterCallback(NetworkChangedCallback callback) {
        if (callback == null) {
            return;
        }

        mCallBacks.remove(callback);
        // Close runs whenever the list ends up empty, even if the callback removed was never
        // registered. A later registerCallback registers the receiver and starts a new thread
        // again.
        if (mCallBacks.size() == 0) {
            close();
        }
    }

    private void initHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("networkListener");
            thread.start();
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // The status arrives boxed in msg.obj. An exception from any callback is
                        // swallowed and ends delivery of this message to the callbacks after it.
                        boolean networkStatus = (boolean) msg.obj;
                        for (int i = 0; i < mCallBacks.size(); i++) {
                            mCallBacks.get(i).onNetworkChanged(networkStatus);
                        }
                    } catch (Exception e) {
                    }
                }
            };
        }
    }

    private void closeHandler() {
        if (mHandler != null) {
            // Quitting the looper ends the HandlerThread. Setting mHandler to null lets
            // initHandler build a new thread on the next registration.
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    public void close() {
        mNetworkFlag = UNRECIEVERSYSTEMBC;
        unregisterNetworkReceiver();
        closeHandler();

        mNetworkStatus = false;
    }

    private void registerNetworkReceiver() {
        // The flag is set before the system call so that unregisterNetworkReceiver knows there is
        // a receiver to remove.
        mReceiverRegistered = true;
        // register Network Status Change Broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(myNetReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        // the receiver may already be unregistered
        if (!mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = false;
        mContext.unregisterReceiver(myNetReceiver);
    }

    BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            try {
                mNetworkFlag = RECIEVERSYSTEMBC;
                if (intent.getAction().equals(
                        ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conn = ((ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE));

                    NetworkInfo info = conn.getActiveNetworkInfo();
                    // Available here means isAvailable on the active network, which is a different
                    // test from the isConnected and CONNECTED check in the direct query below.
                    boolean isNetworkAvailable = info != null && info.isAvailable();
                    mNetworkStatus = isNetworkAvailable;

                    if (mCallBacks.size() > 0 && mHandler != null) {
                        Message msg = Message.obtain();
                        msg.obj = isNetworkAvailable;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    public boolean isNetworkAvailable() {
        // Before the first broadcast or after close, the cached value is not used and the system
        // is queried on every call.
        if (mNetworkFlag != RECIEVERSYSTEMBC) {
            return isAllNetworkAvailable();
        }
        return mNetworkStatus;
    }

    private boolean isAllNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
