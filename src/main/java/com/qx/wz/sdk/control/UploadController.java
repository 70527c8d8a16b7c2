/*
 * Forwards positioning results and status codes to a cloud uploader whose class is loaded by name
 * at run time. One shared instance is used. setModuleType must come before init, because init
 * hands the module type to the uploader. Only results from the first algorithm in the list are
 * uploaded, throttled by time and distance from the last uploaded fix. onCode and release do
 * nothing until an uploader exists.
 */
package com.qx.wz.sdk.control;

import android.content.Context;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.sdk.api.LocationSdk;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.utils.log.WZULog;

import java.util.HashMap;
import java.util.List;

public class UploadController {

    private boolean uploadEnabled;// 云端上传模式

    private SdkManager config;
    // 数据上传器
    private LocationSdk uploader;
    private List<Integer> algoTypes;// 算法列表
    private boolean debugMode;// 是否开启debug模式

    // 当前产品类型，
    private ModuleType moduleType;
    private WZLocation lastLocation;// 上一次云端上传定位结果

    private static UploadController instance;

    private UploadController() {
        uploadEnabled = false;
    }

    public static UploadController getInstance() {
        if (null == instance) {
            synchronized (UploadController.class) {
                if (null == instance) {
                    instance = new UploadController();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化函数
     *
     * @param algoTypes   算法列表
     * @param context     context
     * @param debugEnable 是否进入debug模式
     */
    public final synchronized void init(SdkManager config, List<Integer> algoTypes, Context context, boolean debugEnable) {
        // config must be non-null because getConfig() is read from it without a check; when
        // getConfig() is null no uploader is created and later calls do nothing.
        this.algoTypes = algoTypes;
        debugMode = debugEnable;
        uploadEnabled = true;
        this.config = config;
        
        if (null != this.config.getConfig()) {
            String className = this.config.getConfig().getDataServiceHelper();

            // The named class must implement LocationSdk and have a public no-argument
            // constructor. Any failure leaves uploader null and is reported as
            // EX_DATAUPLOADMANAGER_NOT_FIND, which here only reaches the debug log because onCode
            // needs an uploader.
            try {
                // 动态加载class，获取实例，有问题直接try catch
                uploader = (LocationSdk) Class.forName(className).getConstructor().newInstance();
            } catch (Exception e) {
                onCode(StatusCode.EX_DATAUPLOADMANAGER_NOT_FIND.getCode(), "实例化DataUploadManager失败");
                WZULog.e(e);
            }

            if (null != uploader) {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // This is null unless setModuleType was called before init.
                    params.put("algo_type", moduleType);
                    uploader.init(context, WZHttpUtil.getAppKey(), WZHttpUtil.getSecret(), 
                            WZHttpUtil.getApiName(), this.config.getServerConfig(), params);
                    onCode(StatusCode.ST_DATASERVICE_INIT.getCode(), "DataUploadManager初始化");
                } catch (Exception e) {
                    WZULog.e(e);
                }
            }
        }
    }

    public final void setModuleType(ModuleType type) {
        moduleType = type;
    }

    /**
     * 上传定位结果
     *
     * @param algoType 算法类型
     * @param result   定位结果
     */
    public final synchronized void onLocation(int algoType, WZLocation result) {
        // algoTypes must be non-empty, since get(0) runs outside the try; results from every other
        // algorithm are ignored.
        if (algoType == algoTypes.get(0)) {
            if (uploadEnabled && uploader != null) {
                try {
                    // 第一次定位成功上传，之后按照时间、距离间隔上传
                    if (lastLocation == null) {
                        // 第一次成功定位，上传定位结果
                        uploader.saveLocation(result);
                        lastLocation = new WZLocation(result);
                    } else {
                        // Uploads when either bound is met. With getSlowUploadLocationSecond 30
                        // and getQuickUploadMinDistance 50, a fix 31000 ms later but only 10 away
                        // is sent, and so is one 5000 ms later but 60 away; one 5000 ms later and
                        // 10 away is dropped. With no server config, nothing after the first fix
                        // is sent.
                        if (null != config.getServerConfig() && (result.getTime()
                                - lastLocation.getTime() >= config.getServerConfig()
                                .getSlowUploadLocationSecond() * 1000L || result.distanceTo(lastLocation) >= config
                                .getServerConfig().getQuickUploadMinDistance())) {
                            // 按照时间、距离间隔上传定位结果
                            lastLocation = new WZLocation(result);
                            uploader.saveLocation(result);
                        }
                    }
                } catch (Exception e) {
                    WZULog.e(e);
                }
            }
        }
    }

    /**
     * 信息传递到云端
     *
     * @param code 状态码
     * @param msg  信息主体
     */
    public final synchronized void onCode(int code, String msg) {
        if (DebugUtil.enabled == true) {
            WZULog.d(StatusCode.fromCode(code) + ", " + msg);
        }

        if (null != uploader && uploadEnabled) {
            try {
                // The message text is sent only when the static WZConfig.diffQueryTime holds
                // exactly this value; otherwise only the code is sent, with a null message.
                if (WZConfig.diffQueryTime == 989071315) {
                    uploader.saveCloudLog(String.valueOf(code), msg);
                } else {
                    uploader.saveCloudLog(String.valueOf(code), null);
                }
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    }

    public final void release() {
        // uploadEnabled stays true, so a later init builds a new uploader; lastLocation is kept,
        // so throttling then compares against the last fix uploaded before release.
        if (null != uploader && uploadEnabled) {
            try {
                uploader.stop();
            } catch (Exception e) {
                WZULog.e(e);
            }
            uploader = null;
        }
    }
}
