/*
 * Holds what every uploader needs: the app key, the shared WzDBHelper, a REST ShadowService and
 * the upload settings. Its constructor registers a network callback that calls startUpLoader when
 * the network becomes available and cancelUpLoader when it is lost, so subclasses only define
 * those two. quit must be called to unregister that callback.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;

import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.local.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;

/**
 * Common base of the uploaders: the local database, the upload service and the upload settings.
 * The uploader starts when the network comes back and is cancelled when it goes away.
 */
public abstract class BaseDataUploader {

    protected String mAppKey;

    protected WzDBHelper mWzDBHelper;

    protected ShadowService mShadowService;

    protected ServerConfig mServerConfig;

    private NetworkChangedCallback mNetworkChangedCallback = new NetworkChangedCallback() {
        @Override
        public void onNetworkChanged(boolean available) {
            if (available) {
                startUpLoader();
            } else {
                cancelUpLoader();
            }
        }
    };

    /**
     * Without a server config the built-in upload settings apply.
     */
    public BaseDataUploader(Context context, String appKey, String appSecret, String deviceId, String sdkTypeName) {
        this(context, appKey, appSecret, new ServerConfig());
    }

    public BaseDataUploader(Context context, String appKey, String appSecret, ServerConfig serverConfig) {
        this.mAppKey = appKey;
        this.mServerConfig = serverConfig;
        this.mWzDBHelper = WzDBHelper.getInstance(context);
        // The service comes from the REST factory for this key and secret.
        this.mShadowService = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, context).getShadowService();

        // Registered before any subclass constructor body runs, so subclass overrides must cope
        // with unset fields; until quit, NetworkManager keeps a reference to this uploader through
        // the callback.
        NetworkManager.getIntance().registerCallback(mNetworkChangedCallback);
    }

    protected abstract void startUpLoader();

    protected abstract void cancelUpLoader();

    /**
     * Stops following the network; subclasses also stop their upload thread.
     */
    public void quit() {
        NetworkManager.getIntance().unregisterCallback(mNetworkChangedCallback);
    }
}
