/*
 * Sends the algServerConfig call through the factory that owns this service. It then checks the
 * answer and maps its data to an AlgServerConfig with fastjson.
 */
package com.qx.wz.pop.local;

import com.alibaba.fastjson.JSON;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.dto.AlgServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.DefResultUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the algorithm and upload config of an appKey.
 */
public class AlgServerConfigService {
    private final PopApiServiceFactory factory;

    public AlgServerConfigService(PopApiServiceFactory factory) {
        this.factory = factory;
    }

    public AlgServerConfig getServerConfig(String deviceId, String appKey, String sdkType) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceId", deviceId);
        params.put("appKey", appKey);
        params.put("sdkType", sdkType);
        Result result = factory.call("algServerConfig", params);
        // checkApiResult runs before the data check, so an answer it rejects never reaches
        // parsing.
        DefResultUtil.checkApiResult(result);
        if (result.getData() == null) {
            throw new WzException(ServerErrorCode.RESULT_IS_NULL.getCode(), "The config gets from server is null.");
        }
        // data is turned back into JSON text with toString and parsed a second time. Unknown keys
        // are dropped, and keys that are absent leave the bean's initial values in place.
        return JSON.parseObject(result.getData().toString(), AlgServerConfig.class);
    }
}
