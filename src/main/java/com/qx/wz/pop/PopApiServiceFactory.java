/*
 * Keeps one factory per protocol and appKey. Each factory creates one AlgServerConfigService and
 * one ShadowService on first use, and both send their requests back through call. call builds a
 * POPMessage from the stored credentials, the protocol's lower-case name and the caller's
 * parameters. It runs the message through HttpConnectRequestCallable and turns any reported
 * failure into a WzException. The constructor builds the user agent once, from the host app's
 * package info.
 */
package com.qx.wz.pop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.cyrenex.android.net.connector.HttpConnectRequestCallable;
import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.exception.WzException;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pop.local.AlgServerConfigService;
import com.qx.wz.pop.local.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.utils.log.WZULog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Hands out the API services of one appKey; calls are sent synchronously to
 * WZConfig.primaryHost, read when each call is made.
 */
public class PopApiServiceFactory {
    /**
     * Every call uses this fixed port; only the host comes from WZConfig.
     */
    private static final int PORT = 8000;
    /**
     * The key is the protocol name, a colon and the appKey, for example "REST:" followed by the
     * appKey. Access goes through the synchronized getInstance, and entries are never removed.
     */
    private static final Map<String, PopApiServiceFactory> instances = new HashMap<String, PopApiServiceFactory>();

    private final Protocol protocol;
    private final String appKey;
    private final String appSecret;
    private String userAgent;
    private AlgServerConfigService algServerConfigService;
    private ShadowService shadowService;

    private PopApiServiceFactory(Protocol protocol, String appKey, String appSecret, Context context) {
        this.protocol = protocol;
        this.appKey = appKey;
        this.appSecret = appSecret;
        // If the package lookup fails, the error is only logged. userAgent then stays null and is
        // passed that way with every request.
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
            this.userAgent = "POP_Android_SDK 1.0/" + pkgInfo.packageName + '_' + pkgInfo.versionName;
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Returns the cached factory for this protocol and appKey. appSecret and context are used only
     * by the call that first creates the factory.
     */
    public static synchronized PopApiServiceFactory getInstance(Protocol protocol, String appKey, String appSecret, Context context) {
        String key = protocol.name() + ":" + appKey;
        PopApiServiceFactory factory = instances.get(key);
        if (factory == null) {
            factory = new PopApiServiceFactory(protocol, appKey, appSecret, context);
            instances.put(key, factory);
        }
        return factory;
    }

    /**
     * Each factory creates its service once, on first request. The method is synchronized so
     * callers on different threads get the same instance.
     */
    public synchronized AlgServerConfigService getAlgServerConfigService() {
        if (algServerConfigService == null) {
            algServerConfigService = new AlgServerConfigService(this);
        }
        return algServerConfigService;
    }

    public synchronized ShadowService getShadowService() {
        if (shadowService == null) {
            shadowService = new ShadowService(this);
        }
        return shadowService;
    }

    /**
     * Sends one call; a failed call throws a WzException whose cause's cause is the failure
     * (e.g. "HTTP_STATUS  500 errorMsg: ...").
     */
    public Result call(String name, Map<String, Object> params) throws WzException {
        // The connect and read timeouts are also read from WZConfig on every call, through this
        // new policy.
        POPClientPolicy policy = new POPClientPolicy();
        policy.serverHost = WZConfig.primaryHost;
        policy.port = PORT;
        policy.appKey = appKey;
        policy.appSecret = appSecret;
        policy.connTimeout = WZConfig.connectTimeoutMs;
        policy.readTimeout = WZConfig.readTimeoutMs;

        POPMessage msg = new POPMessage(WZHttpUtil.getApiName());
        msg.policy = policy;
        msg.name = name;
        msg.protocol = protocol.name().toLowerCase();
        msg.params = params;

        // The anonymous callback may only capture final locals, so these one-element arrays carry
        // its result back out.
        final Result[] body = new Result[1];
        final Exception[] error = new Exception[1];
        try {
            new HttpConnectRequestCallable<Result>(msg, Result.class, new FeedbackCallback<Result>() {
                @Override
                public void feedbackBody(Result result) {
                    body[0] = result;
                }

                @Override
                public void failed(Exception e) {
                    error[0] = e;
                }
            }, userAgent).call();
        } catch (Exception e) {
            error[0] = e;
        }
        // A failure from the callback and an exception thrown by call() both end up here. The
        // extra ExecutionException wrapper is why callers look two causes deep for the HTTP status
        // text. If neither callback ran, null is returned.
        if (error[0] != null) {
            throw new WzException(-1, error[0].getMessage(), new ExecutionException(error[0]));
        }
        return body[0];
    }
}
