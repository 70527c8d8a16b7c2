/*
 * Static helpers that check arguments and turn the data of a server Result into typed objects with
 * fastjson. Each parse helper converts result.getData() to text with toString and then parses that
 * text. The data must therefore be a JSON string, or an object whose toString yields JSON. A null
 * data value yields null rather than an error.
 */
package com.qx.wz.pop.util;

import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.dto.Entity;
import com.qx.wz.pop.rpc.dto.EntityPoint;
import com.qx.wz.pop.rpc.dto.GLocationConfig;
import com.qx.wz.pop.rpc.result.Result;

import java.util.List;
import java.util.Map;

public class ApiCommonUtils {

    /**
     * 验证参数非空
     * */
    public static void validateParams(Object obj, String param) throws WzException {
        // Example: validateParams(null, "deviceId") throws WzException with the MISSING_PARAM code
        // and the message deviceId can't be null.
        if (obj == null) {
            throw new WzException(ServerErrorCode.MISSING_PARAM.getCode(), param + " can't be null.");
        }
    }

    /**
     * 解析entity
     */
    public static Entity getEnityFromResult(Result result) {
        // result itself is not checked, so a null Result throws NullPointerException here and in
        // each helper below.
        if (result.getData() != null) {
            return JSON.parseObject(result.getData().toString(), Entity.class);
        } else {
            return null;
        }
    }

    /**
     * 解析entity列表
     */
    public static List<Entity> getEntitiesFromResult(Result result) {
        if (result.getData() != null) {
            return JSONArray.parseArray(result.getData().toString(), Entity.class);
        } else {
            return null;
        }
    }

    /**
     * 返回实体点集合
     */
    public static List<EntityPoint> getEntityPointsFromResult(Result result) {
        if (result.getData() != null) {
            return JSONArray.parseArray(result.getData().toString(), EntityPoint.class);
        } else {
            return null;
        }
    }

    public static Map<String, Object> getAttributesFromResult(Result result){
        if (result.getData() != null) {
            return JSON.parseObject(result.getData().toString(), Map.class);
        } else {
            return null;
        }
    }

    public static GLocationConfig getConfigFromResult(Result result){
        if (result.getData() != null) {
            return JSON.parseObject(result.getData().toString(), GLocationConfig.class);
        } else {
            return null;
        }
    }

    /**
     * 解析id
     */
    public static Long getIdFromResult(Result result) {
        if (result.getData() != null) {
            // The data must be a JSON object with an id entry; for example {"id":42} gives 42L. A
            // missing id throws NullPointerException, and a non-numeric id throws
            // NumberFormatException.
            return Long.parseLong(JSON.parseObject(result.getData().toString(), Map.class).get("id").toString());
        } else {
            return null;
        }
    }

}
