/*
 * All three uploads share one helper. It puts a single named parameter into a new map, sends it
 * through the factory and returns the raw Result without checking its code.
 */
package com.qx.wz.pop.local;

import android.text.TextUtils;

import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.result.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the stored network flows, positions and cloud logs; each row list goes as one JSON
 * array parameter.
 */
public class ShadowService {
    private final PopApiServiceFactory factory;

    public ShadowService(PopApiServiceFactory factory) {
        this.factory = factory;
    }

    public Result uploadNetworkFlows(List<NetworkFlow> networkFlows) throws Exception {
        // The flows are passed as the List object itself. Only the string lists are joined into
        // array text.
        return upload("uploadNetworkFlows", "networkFlows", networkFlows);
    }

    public Result uploadWaypoints(List<String> waypoints) throws Exception {
        // Each entry is inserted exactly as given, so entries must already be JSON values. For
        // example, {"x":1} and {"x":2} give [{"x":1},{"x":2}], and an empty list gives [].
        return upload("uploadWaypoints", "waypoints", "[" + TextUtils.join(",", waypoints) + "]");
    }

    public Result uploadCloudLogs(List<String> cloudLogs) throws Exception {
        return upload("uploadCloudLogs", "cloudLogs", "[" + TextUtils.join(",", cloudLogs) + "]");
    }

    private Result upload(String name, String key, Object rows) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(key, rows);
        return factory.call(name, params);
    }
}
