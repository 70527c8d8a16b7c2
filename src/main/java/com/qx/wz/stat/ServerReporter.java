/*
 * Posts log data to the service over WZHttpUtil. init must run once with a context before data is
 * sent, since it creates the HTTP client and starts a ConnectionManager on the primary host.
 * sendData builds request fields from the service mode and the caller's mode and picks the
 * endpoint. postRequest then packs the data and the remaining fields into the posted form.
 */
package com.qx.wz.stat;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.algo_network.transport.ConnectionManager;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.json.util.JsonUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.utils.log.FileLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志上报器
 */
public class ServerReporter {

    private static ServerReporter instance = null;

    private Context context;

    private WZHttpUtil httpUtil;

    private ConnectionManager netManager;

    private String serverUrl = null;

    /**
     * 上报类型
     */
    final String typeKey = "t";
    /**
     * 上报动作
     */
    final String actionKey = "a";

    /**
     * 字符集
     */
    final String charsetName = "utf-8";

    /**
     * 标准扩展字段
     */
    final String extraKey = "extra";

    FileLogger logger;

    int dataMode = 0;
    int testMode = 1;

    private ServerReporter() {
        // Null when debugging is off, as DebugUtil.createLogger decides.
        logger = DebugUtil.createLogger(null, null, "filterResult.txt");
    }

    public static ServerReporter getInstance() {

        if (instance == null) {
            synchronized (ServerReporter.class) {
                if (instance == null) {
                    instance = new ServerReporter();
                }
            }
        }
        return instance;
    }

    public final WZHttpUtil.Response sendData(String value, int mode) {
        WZHttpUtil.Response result = null;
        if (!TextUtils.isEmpty(value)) {

                ServerReporter self = getInstance();
                if (self.httpUtil != null) {
                    // The host is reset to WZConfig.primaryHost before every send, so changes to
                    // it take effect.
                    self.httpUtil.setHost(WZConfig.primaryHost);
                }

                Map<String, String> params = new HashMap<>();

                //action
                if (WZConfig.serviceMode == ModuleType.VDR) {
                    params.put("sn","inertial");
                }else if(WZConfig.serviceMode == ModuleType.PDR){
                    params.put("sn","pdr");
                }

                // Only mode 1, the testMode, marks the request test. LogUploader passes 1, and any
                // other value gives data.
                if (mode == testMode) {
                    params.put("mn", "test");
                }else {
                    params.put("mn", "data");
                }

                params.put("data", value);
                params.put("t", "a");


            // The endpoint follows the same service mode: invokeVDR, invokePDR, or the general
            // invoke otherwise.
            if (WZConfig.serviceMode == ModuleType.VDR) {
                // 发送,vdr服务
                result = getInstance().postRequest(params, "datamm.mm.invokeVDR");
            }else if (WZConfig.serviceMode == ModuleType.PDR) {
                result = getInstance().postRequest(params, "datamm.mm.invokePDR");
            }else {//匹配服务
                result = getInstance().postRequest(params, "datamm.mm.invoke");
            }
        }
        // Null when value is empty.
        return result;


    }

    /**
     * 发送网络请求到服务器上
     */
    private WZHttpUtil.Response postRequest(Map<String, String> params, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("id", WZHttpUtil.getApiName());
        params.put(typeKey,"a");
        // data is moved out of params into extra, so input holds only sn, mn and t. For a VDR test
        // send, input is a JSON object with sn inertial, mn test and t a.
        paramMap.put(extraKey,params.remove("data"));
        paramMap.put("input", JsonUtil.toJsonObject(params).toString());
        return httpUtil.doPost(url, paramMap);
    }

    public final void init(Context context) {
        // Guarded by httpUtil, so repeated init calls create no second client or
        // ConnectionManager.
        if (httpUtil == null) {
            httpUtil = new WZHttpUtil(context);
            httpUtil.setHost(WZConfig.primaryHost);
            netManager = new ConnectionManager(WZConfig.primaryHost, WZConfig.connectTimeoutMs);
            netManager.start();
            this.context = context;
        }

    }

}
