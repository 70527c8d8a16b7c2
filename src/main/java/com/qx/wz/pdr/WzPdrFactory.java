/*
 * Hands out one shared WzPdrManager, built from init parameters that are checked first.
 */
package com.qx.wz.pdr;

import com.qx.wz.utils.log.WZULog;

/**
 * 封装工厂
 * 
 *
 */
public class WzPdrFactory {

    static WzPdrManager sManager;

    //校验参数并初始化WzPdr，已存在时只更新context
    public static synchronized WzPdrManager getWzPdrManager(QxwzInitParam param) throws Exception {
        // Synchronized on the class, so concurrent first calls create one instance. Later calls
        // still check the new parameters but apply only their context; their keys and device id
        // are not used.
        checkInitParam(param);

        if (sManager == null) {
            sManager = new WzPdrManagerImpl(param);
        } else {
            ((WzPdrManagerImpl) sManager).context = param.getContext();
            WZULog.d(param.getContext() + "");
        }

        return sManager;
    }

    /**
     * 校验参数
     * @param param
     * @throws Exception
     */
    private static void checkInitParam(QxwzInitParam param) throws Exception {
        // Throws IllegalArgumentException for a null param or a null context, app key, app secret
        // or device id; device type is not checked.
        if (param == null) {
            //抛出异常信息
            throw new IllegalArgumentException("QxwzInitParam can not be null");
        }

        if (null == param.getContext()) {
            throw new IllegalArgumentException("QxwzInitParam context can not be null");
        }
        if (null == param.getAppKey()) {
            throw new IllegalArgumentException("QxwzInitParam appKey can not be null");
        }
        if (null == param.getAppSecret()) {
            throw new IllegalArgumentException("QxwzInitParam appSecret can not be null");
        }
        if (null == param.getDeviceId()) {
            throw new IllegalArgumentException("QxwzInitParam deviceId can not be null");
        }
    }

}
