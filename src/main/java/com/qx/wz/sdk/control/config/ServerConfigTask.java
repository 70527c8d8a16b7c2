/*
 * Fetches the served config for the current appKey, turns it into SDK settings and calls the
 * registered callbacks once everything is applied. execute fills in missing credentials from
 * WZHttpUtil, then calls fetchServerConfig. It applies three parts in order: the algorithm part to
 * a new SdkConfig, the sentence list to RuleManager, and the server part to SdkManager.
 * fetchServerConfig reports the identify result as a sticky EventBus event, and in PDR mode it
 * uses a built-in JSON config when the fetch fails. sdkManager, ruleManager and context can be set
 * through package-private fields; either manager left null is looked up on first use.
 */
package com.qx.wz.sdk.control.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.externals.engine.EngineConfig;
import com.qx.wz.externals.engine.SdkEngine;
import com.qx.wz.externals.engine.SdkTask;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.log.entry.ConfigStore;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.core.Preconditions;
import com.qx.wz.stat.RuleManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.local.AlgServerConfigService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.AlgInfoServerConfig;
import com.qx.wz.pop.rpc.dto.AlgServerConfig;
import com.qx.wz.pop.rpc.dto.SentenceServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task that loads the algorithm and upload configuration, applies it to the SDK, then notifies
 * registered callbacks. Any exception in execute is only logged, so steps after the failing one
 * are skipped.
 */
public final class ServerConfigTask extends SdkTask {
    /**
     * Request credentials. An empty value is replaced from WZHttpUtil on each execute, and the
     * replacement stays in the field for later runs.
     */
    String appKey;
    String appSecret;
    /**
     * Optional managers set from outside. When null, each is fetched with getInstance(context) the
     * first time it is needed and then reused.
     */
    SdkManager sdkManager;
    /**
     * Passed to both managers' getInstance, the POP factory and the log task; execute does not
     * check it for null.
     */
    Context context;
    RuleManager ruleManager;

    public ServerConfigTask(String name) {
        super(name);
    }


    /**
     * Called once per successful execute, in registration order, after all config has been
     * applied.
     */
    public interface SdkCallback {
        void onServerConfigReceived();
    }


    @Override
    public final void execute() {
        try {
            // isEmpty treats null and "" alike, so an unset field and an empty one both fall back
            // to WZHttpUtil.
            if (TextUtils.isEmpty(appKey)) {
                appKey = WZHttpUtil.getAppKey();
            }

            if (TextUtils.isEmpty(appSecret)) {
                appSecret = WZHttpUtil.getSecretKey();
            }

            // This must come after the credentials are resolved, because the factory is looked up
            // by appKey and built with appSecret the first time it is used.
            AlgServerConfig algServerConfig = fetchServerConfig();

            // A null config means the fetch failed outside PDR mode, which has no built-in
            // fallback. Listeners are then not notified.
            if (Preconditions.isNullOrEmpty(algServerConfig)) {
                return;
            }


            if (DebugUtil.enabled) {
                WZULog.d(JSON.toJSONString(algServerConfig));
            }


            AlgInfoServerConfig algInfoCfg = algServerConfig.getAlgInfoServerConfig();
            // When this part is missing, the whole algorithm block is skipped, including the debug
            // switch and the SdkConfig. The sentence and server parts still apply.
            if (!Preconditions.isNullOrEmpty(algInfoCfg)) {
                // special diffQueryTime values act as switches, the second one also starts file logging
                if (algInfoCfg.getDiffQueryTime() == 989071315L || algInfoCfg.getDiffQueryTime() == 513170989L) {
                    // The cast loses nothing, because both accepted values fit in an int.
                    WZConfig.diffQueryTime = (int) algInfoCfg.getDiffQueryTime();

                    if (algInfoCfg.getDiffQueryTime() == 513170989L) {
                        SdkManager.getInstance(context).enableDebug();

                        // LogInitTask writes nothing unless DebugUtil.enabled is true when it
                        // runs.
                        LogInitTask logInitTask = new LogInitTask("initLog");
                        logInitTask.context = context;
                        EngineConfig.EngineConfigBuilder builder = new EngineConfig.EngineConfigBuilder();
                        builder.addTask(logInitTask);
                        EngineConfig engineConfig = builder.build();

                        // setConfig, start and stop run back to back on this thread. The log task
                        // has therefore finished before stop clears the config and the config
                        // handling continues.
                        SdkEngine.getInstance(context).setConfig(engineConfig);
                        SdkEngine.getInstance(context).start();
                        SdkEngine.getInstance(context).stop();

                    }
                }

                // applyDefaults runs first, so any SdkConfig field not set below keeps whatever
                // applyDefaults gave it.
                SdkConfig sdkConfig = new SdkConfig();
                sdkConfig.applyDefaults();
                sdkConfig.setLocationProvider(algInfoCfg.getProvider());
                sdkConfig.setLocationIntervalMs(algInfoCfg.getLocateIntervalTime());

                // The double distance is narrowed to float; the built-in 1 becomes 1.0f.
                sdkConfig.setMinDistance((float) algInfoCfg.getLocateIntervalDistance());
                sdkConfig.setPdrRate(algInfoCfg.getPdrRate());


                sdkConfig.setPdrSensorType(algInfoCfg.getPdrSensor());
                sdkConfig.setPdrAlgorithm(algInfoCfg.getPdrClass());
                sdkConfig.setInertialType(algInfoCfg.getInertialType());

                sdkConfig.setVdrRate(algInfoCfg.getVdrRate());

                sdkConfig.setVdrSensorType(algInfoCfg.getVdrSenSor());
                sdkConfig.setVdrUpload(algInfoCfg.isVdrUpload());
                sdkConfig.setVdrTmpCounter(algInfoCfg.getVdrTmpCounter());

                sdkConfig.setVdrAlgorithm(algInfoCfg.getVdrClass());
                sdkConfig.setMapMatchAlgorithm(algInfoCfg.getMmClass());

                sdkConfig.setDataServiceHelper(algInfoCfg.getUploadClass());
                sdkConfig.setNmeaReceiver(algInfoCfg.isNmeaReciever());


                // Format is "default:level,level;..." and all levels are merged into one set.
                // Example: the built-in "1:8;8:0" yields {1, 8}, with the trailing 0 dropped. A
                // segment without exactly one ':' is ignored. A non-numeric level throws
                // NumberFormatException, which aborts the whole execute.
                String algorithmRule = algInfoCfg.getAlgorithmRule();
                List<Integer> accuracyRegProviders = null;
                // A null or empty rule skips parsing and leaves the list null, which leads into
                // the error branch below.
                if (!TextUtils.isEmpty(algorithmRule)) {
                    Set<Integer> accuracyLevelSet = new HashSet<Integer>();
                    String[] subArr = algorithmRule.split(";");
                    if (!Preconditions.isNullOrEmpty(subArr)) {
                        for (String str : subArr) {
                            if (!TextUtils.isEmpty(str)) {
                                String[] arr2 = str.split(":");     //这里只处理最多有两个元素，第一个为默认级别，后面都是对应的算法
                                // A segment needs exactly two parts. "1:8:9" and "5" are skipped,
                                // and so is "3:", because split drops trailing empty strings and
                                // leaves one part.
                                if (arr2 != null && arr2.length == 2) {
                                    // The default level is added even when it is 0; for example,
                                    // "0:4" yields {0, 4}.
                                    int defaultLevel = Integer.parseInt(arr2[0]);     //默认认定的级别
                                    accuracyLevelSet.add(defaultLevel);


                                    String[] subStrs = arr2[1].split(",");  //第二个元素为逗号隔开的级别列表
                                    if (!Preconditions.isNullOrEmpty(subStrs) && subStrs.length > 0) {
                                        for (String element : subStrs) {
                                            // Zero is skipped only in the list part. An empty
                                            // entry, as in "1:8,,9", throws NumberFormatException
                                            // and ends execute.
                                            if (Integer.parseInt(element) != 0) {
                                                accuracyLevelSet.add(Integer.parseInt(element));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If every segment was skipped, the set is empty and the list stays null.
                    if (!Preconditions.isNullOrEmpty(accuracyLevelSet) && !accuracyLevelSet.isEmpty()) {
                        // The order comes from the HashSet, not from the rule string.
                        accuracyRegProviders = new ArrayList<Integer>(accuracyLevelSet.size());
                        accuracyRegProviders.addAll(accuracyLevelSet);
                    }
                }

                // Parsing failure is reported but not fatal. Sensor types are then set to null and
                // the rest of the config is still applied.
                if (accuracyRegProviders == null) {
                    // This event uses plain post, not postSticky, so only subscribers already
                    // registered receive it.
                    WZULog.e("fatal error!!!! Config can not be parsed");
                    ParamEntry paramEntry = new ParamEntry();
                    paramEntry.code = StatusCode.EX_PARSE_SERVER_CONFIG.getCode();
                    EventBus.getDefault().post(paramEntry);
                }


                // The list is null when parsing failed, and the raw rule string is still passed on
                // alongside it.
                sdkConfig.setAlgorithmTypes(accuracyRegProviders);
                sdkConfig.setAlgorithmRule(algInfoCfg.getAlgorithmRule());
                sdkConfig.setMmDelayMs(algInfoCfg.getMmDelay());
                sdkConfig.setMmLite(algInfoCfg.isMmLite());
                sdkConfig.setMmLongSocket(algInfoCfg.isMmLongSocket());
                sdkConfig.setMmRequestSwitch(algInfoCfg.getMmRequestSwitch());
                sdkConfig.setMmFixTime(algInfoCfg.getMmFixTime());


                // Resolved lazily here and again below, because this block is skipped when
                // algInfoServerConfig is absent.
                if (Preconditions.isNullOrEmpty(sdkManager)) {
                    sdkManager = SdkManager.getInstance(context);
                }

                // The new SdkConfig is set before the whole served object goes to
                // setAlgServerConfig.
                sdkManager.setConfig(sdkConfig);
                sdkManager.setAlgServerConfig(algServerConfig);
            }



            // This runs even when the algorithm part is absent. An invalid networkCondition or
            // flag value that throws here also skips the server part and the callbacks.
            applySentenceConfigs(algServerConfig);



            // Applied independently of algInfoServerConfig, so a config carrying only serverConfig
            // still reaches the SDK.
            ServerConfig serverConfig = algServerConfig.getServerConfig();
            // The parsed bean is passed as is, so keys absent from the answer keep ServerConfig's
            // initial values.
            if (!Preconditions.isNullOrEmpty(serverConfig)) {
                if (Preconditions.isNullOrEmpty(sdkManager)) {
                    sdkManager = SdkManager.getInstance(context);
                }
                sdkManager.setServerConfig(serverConfig);
            }


            // notify listeners
            if (listeners != null) {
                // Keys are 0..n-1 in insertion order (see addListener). A throwing callback stops
                // the remaining ones.
                for (int i = 0; i < listeners.size(); i++) {
                    WZULog.d("onGetServerConfig:" + listeners.keyAt(i));
                    listeners.get(listeners.keyAt(i)).onServerConfigReceived();
                }
            }

        } catch (Exception ex) {
            // No listener is called on any path that reaches this catch.
            WZULog.e(ex);
        }
    }

    /**
     * Fetches the config for the current service mode. On failure it posts a sticky status event
     * and returns null, except in PDR mode, which falls back to built-in defaults.
     * WZConfig.enabled is false only when those defaults are used.
     */
    private AlgServerConfig fetchServerConfig() {
        // Stays null unless the service call or the PDR fallback below assigns it.
        AlgServerConfig algServerConfig = null;
        WZConfig.enabled = true;//如果在线获取参数成功则置该标志为true，如果获取失败仍然使用默认配置文件里面的配置参数,即该标志置为false则表示用了默认配置的参数

        try {
            WZULog.d("");
            // The protocol is always REST, so the factory is cached under "REST:" followed by the
            // appKey.
            AlgServerConfigService algServerConfigService = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, context).getAlgServerConfigService();
            // 根据服务模式, 以及API名称库
            String sdkType = WzSdkType.ANDROID_VDR_SDK.name();
            // Any mode other than VDR or PDR is requested as the VDR SDK.
            if (WZConfig.serviceMode == ModuleType.VDR) {
                sdkType = WzSdkType.ANDROID_VDR_SDK.name();
            } else if (WZConfig.serviceMode == ModuleType.PDR) {
                sdkType = WzSdkType.ANDROID_PDR_SDK.name();

            } else {
                WZULog.e("unknow sdktype,use default VDR SDK");
            }

            // This throws when the call fails, the answer is rejected or its data is null. The
            // sticky success event below is then not posted.
            algServerConfig = algServerConfigService.getServerConfig(WZHttpUtil.getApiName(), appKey, sdkType);



            WZULog.d(String.valueOf(algServerConfig));

            // Sticky, so subscribers registering later still receive the identify result.
            ParamEntry paramEntry = new ParamEntry();
            paramEntry.code = StatusCode.QXWZ_STATUS_APPKEY_IDENTIFY_SUCCESS.getCode();
            EventBus.getDefault().postSticky(paramEntry);

        } catch (Exception e) {

            // The reporting is wrapped so a failure while building or posting the event cannot
            // escape fetchServerConfig, which then still reaches the PDR fallback.
            try {
                WZULog.e("Exception when get serverconfig");
                WZULog.e(e);
                ParamEntry paramEntry = new ParamEntry();
                // The code starts as identify failure, and only a 500 or 503 text changes it. For
                // example, a cause reading "HTTP_STATUS  503 errorMsg: busy" posts
                // OPENAPI_SYSTEM_ERROR. A 401 text and an unmatched text both keep
                // IDENTIFY_FAILURE.
                paramEntry.code = StatusCode.QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE.getCode();

                // Only the second-level cause is inspected. The matched text has two spaces after
                // HTTP_STATUS.
                if (e.getCause() != null && e.getCause().getCause() != null) {
                    // With PopApiServiceFactory.call, the first cause is the ExecutionException
                    // wrapper. The second is the failure the HTTP layer reported, and its toString
                    // carries the status text.
                    String detailInfo = e.getCause().getCause().toString();
                    WZULog.e(detailInfo);

                    if (detailInfo.contains("HTTP_STATUS  500 errorMsg") || detailInfo.contains("HTTP_STATUS  503 errorMsg")) {
                        WZULog.e("server internal error! ");
                        paramEntry.code = StatusCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR.getCode();
                    } else if (detailInfo.contains("HTTP_STATUS  403 errorMsg") || detailInfo.contains("HTTP_STATUS  404 errorMsg")) {
                        paramEntry.code = StatusCode.QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE.getCode();
                        WZULog.e("app key failed");
                    } else if (detailInfo.contains("HTTP_STATUS  401 errorMsg")) {
                        WZULog.e("signature verify failed");
                    }
                } else {
                    // An exception without a second-level cause posts the plain identify failure.
                    WZULog.d("getcause is null");
                }

                // Sticky posting keeps only the latest ParamEntry, so this status replaces any
                // earlier sticky one for subscribers that register later.
                EventBus.getDefault().postSticky(paramEntry);
            } catch (Exception ex) {
                WZULog.e(ex);
            }
        }


        // Only PDR has a fallback. In VDR mode a failed fetch returns null and WZConfig.enabled
        // stays true.
        if (WZConfig.serviceMode == ModuleType.PDR && Preconditions.isNullOrEmpty(algServerConfig)) {
            // built-in default parameters for PDR mode when no server config was received
            String defaultConfig = "{\"algInfoServerConfig\":{\"algorithmRule\":\"1:8;8:0\",\"diffQueryTime\":200,\"doesUseNmea\":true,\"inertialType\":0,\"locateIntervalDistance\":1,\"locateIntervalTime\":1000,\"mmClass\":\"com.qx.wz.algo_mapmatching.WZAlgorithmMapMatching\",\"mmDelay\":800,\"mmFixTime\":15000,\"mmLite\":true,\"mmLongSocket\":false,\"mmRequestSwitch\":63,\"nmeaReciever\":true,\"pdrClass\":\"com.qx.wz.inertial.WZAlgorithmInertialPDR\",\"pdrRate\":50,\"pdrSensor\":22,\"provider\":\"gps\",\"uploadClass\":\"com.qx.wz.externals.WzDataServiceHelper\",\"vdrClass\":\"com.qx.wz.inertial.WZAlgorithmInertialVDR\",\"vdrRate\":20,\"vdrSenSor\":30,\"vdrTmpCounter\":10,\"vdrUpload\":true},\"configList\":[{\"level\":0,\"name\":\"GPSYS\",\"needInsert\":true,\"needUpload\":true,\"networkCondition\":1,\"sampleFrequency\":0,\"uploadFrequency\":0},{\"extra\":{\"flag\":[6,7],\"totalUploadTime\":1800000},\"level\":1,\"name\":\"$01\",\"needInsert\":true,\"needUpload\":true,\"networkCondition\":1,\"sampleFrequency\":2,\"uploadFrequency\":15},{\"extra\":{\"flag\":[6,7],\"totalUploadTime\":1800000},\"level\":1,\"name\":\"$02\",\"needInsert\":true,\"needUpload\":true,\"networkCondition\":1,\"sampleFrequency\":50,\"uploadFrequency\":15},{\"extra\":{\"flag\":[6,7],\"totalUploadTime\":1800000},\"level\":1,\"name\":\"$03\",\"needInsert\":true,\"needUpload\":true,\"networkCondition\":1,\"sampleFrequency\":50,\"uploadFrequency\":15},{\"extra\":{\"size\":10},\"level\":2,\"name\":\"GPOLY\",\"needInsert\":false,\"needUpload\":false,\"networkCondition\":2,\"sampleFrequency\":1,\"uploadFrequency\":0},{\"extra\":{\"size\":10},\"level\":2,\"name\":\"GPIMU\",\"needInsert\":false,\"needUpload\":false,\"networkCondition\":2,\"sampleFrequency\":10,\"uploadFrequency\":0},{\"extra\":{\"size\":10},\"level\":3,\"name\":\"GPINR\",\"needInsert\":false,\"needUpload\":false,\"networkCondition\":2,\"sampleFrequency\":1,\"uploadFrequency\":0},{\"extra\":{\"size\":10},\"level\":3,\"name\":\"GPDEB\",\"needInsert\":false,\"needUpload\":false,\"networkCondition\":2,\"sampleFrequency\":1,\"uploadFrequency\":0}],\"configVersion\":\"1.0.0\",\"serverConfig\":{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,\"slowUploadMinDistance\":100,\"sendGGASendTime\":60,\"userSetGGATime\":120}}";
            // The built-in JSON includes keys with no matching bean property, such as
            // configVersion, and parsing drops them. Its configList drives the sentence options
            // just like a served one.
            algServerConfig = JSON.parseObject(defaultConfig, AlgServerConfig.class);
            WZConfig.enabled = false;//失败得到配置文件,使用默认文件中配置的算法配置
        }
        // Never null in PDR mode. In any other mode it is null after a failed fetch, which makes
        // execute return early.
        return algServerConfig;
    }


    /**
     * Builds the per-sentence upload options and hands them to RuleManager. An empty or missing
     * list leaves the current listener untouched.
     */
    private void applySentenceConfigs(AlgServerConfig algServerConfig) {

        List<SentenceServerConfig> processConfigs = algServerConfig.getConfigList();
        if (Preconditions.isEmptyList(processConfigs)) {
            return;
        }

        ConfigStore configStore = new ConfigStore();
        for (SentenceServerConfig sentenceConfig : processConfigs) {

            if (Preconditions.isNullOrEmpty(sentenceConfig)) {
                continue;
            }

            ConfigStore.Options options = new ConfigStore.Options();
            options.setPriority(sentenceConfig.getLevel());
            // networkCondition is 1-based; 0 or a value past the enum size throws and aborts
            // execute.
            options.setMode(ConfigStore.Mode.values()[sentenceConfig.getNetworkCondition() - 1]);
            options.setExtras(sentenceConfig.getExtra());
            options.setEnabled(sentenceConfig.isNeedUpload());
            options.setDebug(sentenceConfig.isNeedInsert());
            options.setRatio(sentenceConfig.getSampleFrequency());
            options.setCount(sentenceConfig.getUploadFrequency());

            configStore.put(sentenceConfig.getName(), options);
        }

        // flags
        ConfigStore.Options options = null;
        // Only these three entries get their "flag" array converted. In the default config they
        // are also the only ones carrying "flag".
        options = configStore.get("$01");
        // A name that is not in the store causes no error, because convertFlags returns when
        // options is null.
        convertFlags(options);

        options = configStore.get("$02");
        convertFlags(options);

        options = configStore.get("$03");
        convertFlags(options);

        if (Preconditions.isNullOrEmpty(ruleManager)) {
            ruleManager = RuleManager.getInstance(context);
        }

        // The store is handed to RuleManager only after all entries and flags are built, so
        // RuleManager never receives a half-filled store.
        ruleManager.setListener(configStore);
    }

    // converts the JSON "flag" array of a sentence option into a list of integers
    private static void convertFlags(ConfigStore.Options options) {
        if (Preconditions.isNullOrEmpty(options)) {
            return;
        }

        // The extras map is changed in place, so the Options sees the converted list without any
        // setter call.
        Map<String, Object> map = options.getExtras();
        if (Preconditions.isNullOrEmpty(map)) {
            return;
        }

        // A "flag" value that is not a JSONArray throws ClassCastException, and so does any
        // element that is not an Integer; either one ends execute.
        JSONArray extras = (JSONArray) map.get("flag");
        if (Preconditions.isNullOrEmpty(extras)) {
            return;
        }

        List<Integer> flags = new ArrayList<Integer>();
        for (int i = 0; i < extras.size(); i++) {
            // For example, the built-in [6,7] becomes the List<Integer> [6, 7].
            flags.add((Integer) extras.get(i));
        }

        map.put("flag", flags);
    }

    /**
     * Created on the first addListener. If nothing was added it stays null, and no callback runs.
     */
    private SparseArray<SdkCallback> listeners;

    /**
     * Duplicates are allowed, so a callback added twice runs twice.
     */
    public final void addListener(SdkCallback sdkCallback) {

        if (listeners == null) {
            listeners = new SparseArray<SdkCallback>();
        }

        // Uses the current size as key, so keys stay dense and ordered as long as nothing is
        // removed.
        listeners.put(listeners.size(), sdkCallback);
    }


    /**
     * This is the only public setter; the other fields are package-private.
     */
    public final void setContext(Context context) {
        this.context = context;
    }


}
