/*
 * Runs the positioning algorithms and routes each result between them. The constructor subscribes
 * to EventBus, and init() reads the algorithm list, the dependency rules and the log settings.
 * startService() binds WZLocationService, whose connection callback calls startAlgorithms(); that
 * creates a background handler thread and starts each strategy. Strategies report through
 * onLocation(), which uploads the result, posts it on EventBus for USER routes and queues it on
 * the handler thread for the strategies that depend on that source. release() unbinds, stops the
 * thread and the uploader, and unsubscribes.
 */
package com.qx.wz.sdk.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.log.config.UploadConfig;
import com.qx.wz.log.upload.LogCollector;
import com.qx.wz.log.upload.LogManager;
import com.qx.wz.pop.rpc.dto.InertialLogConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.nmea.DriftStrategy;
import com.qx.wz.sdk.control.nmea.MapMatchStrategy;
import com.qx.wz.sdk.control.nmea.NmeaStrategy;
import com.qx.wz.sdk.control.nmea.PdrStrategy;
import com.qx.wz.sdk.control.nmea.PositionStrategy;
import com.qx.wz.sdk.control.nmea.VdrStrategy;
import com.qx.wz.utils.log.WZULog;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//运行算法类：收集三大能源传过来的位置信息，
public class WZAlgorithManager {
    /**
     * This instance flag starts false, so the constructor always subscribes; once release() clears
     * it, nothing subscribes this object again.
     */
    boolean registered = false;

    /**
     * Receives every ParamEntry posted on EventBus, including this class's own status posts and,
     * at subscription, the last sticky one. Codes that arrive while there is no upload controller
     * (before init() or after release()) are stored under their arrival index. The next code that
     * finds a controller first replays them in index order with empty text, then sends itself with
     * its own text. For example, A and B arriving before init become entries 0 and 1, and a later
     * C sends A, B, then C.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    public void cloudLogCode(ParamEntry entry) {
        if (null == uploadController) {
            if (null == stickyCodes) {
                stickyCodes = new SparseIntArray();
            }
            stickyCodes.put(stickyCount++, entry.code);
            return;
        }
        // in order of arrival
        for (int i = 0; i < stickyCount; i++) {
            uploadController.onCode(stickyCodes.get(i), "");
        }
        stickyCount = 0;
        uploadController.onCode(entry.code, entry.value);
    }

    /**
     * Created once in startAlgorithms() and cleared in release(); while it is null, routing and
     * timeouts are off.
     */
    protected Handler algoHandler;// 算法handler
    /**
     * Maps a source type to the types that take its output, as filled by parseAlgoDependencies; a
     * target of USER(0) means the result is posted to the app.
     */
    private Map<Integer, List<Integer>> algoDependencies;// 算法依赖
    /**
     * Holds only strategies that started, keyed by type. The handler thread reads it, so removing
     * an entry stops delivery to that type.
     */
    private Map<Integer, PositionStrategy> runningAlgos;// 运行中的算法
    private List<Integer> algoList;// 正在运行的算法列表
    private Context context;
    private SdkManager config;
    private UploadController uploadController;
    private WZLocationService locationService;
    private boolean debugEnabled;// debug model

    /**
     * Set by startService() and cleared by release(); onLocation routes nothing while it is false.
     */
    private volatile boolean started;

    ServiceConnection serviceConnection = new ServiceConnection() {
        // Posting ST_SERVICE_CONNECTED also reaches cloudLogCode on this object. The cast works
        // only for the in-process LocalBinder, and attachManager then starts the algorithms.
        public final void onServiceConnected(ComponentName comp, IBinder svc) {
            try {
                WZULog.d("");
                // 发送服务已连接的消息
                ParamEntry entry = new ParamEntry();
                entry.code = StatusCode.ST_SERVICE_CONNECTED.getCode();
                EventBus.getDefault().post(entry);
                WZLocationService.LocalBinder binder = (WZLocationService.LocalBinder) svc;
                locationService = binder.getService();
                locationService.attachManager(WZAlgorithManager.this);
            } catch (Exception e) {
                WZULog.e(e);
            }
        }

        public final void onServiceDisconnected(ComponentName comp) {
            if (DebugUtil.enabled) {
                WZULog.d(String.valueOf(comp));
                Log.d("QXLOG", "onServiceDisconnected");
            }
        }
    };

    /**
     * Becomes true the first time a result is routed to USER. From then on, raw NMEA output is no
     * longer posted directly; only routed results are.
     */
    boolean userAlgoActive = false;// 用户定位算法是否已经处于活动状态
    /**
     * Set by the handler thread on the first routed location and reset by release(); while it is
     * false, each timeout reports that there is no output and rearms.
     */
    volatile boolean outputReceived;// 是否收到过算法输出

    public WZAlgorithManager(Context context) {
        if (!registered) {
            registered = true;
            EventBus.getDefault().register(this);
        }
        WZULog.d(String.valueOf(context));
        this.context = context;
    }

    private SparseIntArray stickyCodes = null;
    private int stickyCount = 0;

    /**
     * Must run before startService() and before any onLocation(), because it creates the maps, the
     * upload controller and the recorder those paths use.
     */
    public final void init() {
        algoDependencies = new HashMap<Integer, List<Integer>>();
        runningAlgos = new HashMap<Integer, PositionStrategy>();
        WZULog.d("init algo hashmap");

        // getConfig() must be non-null, since its list and rule are read without a check.
        if (null == config) {
            config = SdkManager.getInstance(context);
        }
        //算法初始化
        List<Integer> algorithmList = config.getConfig().getAlgorithmTypes();
        // The defaults are DIFF(4), PDR(8) and DRIFT(32); createAlgo has no case for DIFF, so only
        // PDR and DRIFT of these can start.
        if (algorithmList == null || algorithmList.isEmpty()) {//放了默认算法
            WZULog.d("algorithmList empty");
            algorithmList = new ArrayList<Integer>(3);
            algorithmList.add(ProviderType.DIFF.getValue());// 差分算法
            algorithmList.add(ProviderType.PDR.getValue());// 惯导算法
            algorithmList.add(ProviderType.DRIFT.getValue());// 漂流算法
        } else {
            WZULog.d("");
        }

        // 设置算法依赖关系
        parseAlgoDependencies(config.getConfig().getAlgorithmRule());

        algoList = algorithmList;
        debugEnabled = DebugUtil.enabled;
        // The module type is set before init so the uploader receives the service mode.
        uploadController = UploadController.getInstance();
        uploadController.setModuleType(WZConfig.serviceMode);
        uploadController.init(config, algorithmList, context, debugEnabled);
        UploadConfig uploadConfig = new UploadConfig();
        // Without an inertial log config, the UploadConfig keeps its own defaults.
        if (config.getAlgServerConfig() != null && config.getAlgServerConfig().getInertialLogConfig() != null) {
            InertialLogConfig inertialLogConfig = config.getAlgServerConfig().getInertialLogConfig();
            uploadConfig.setMaxLogTime(inertialLogConfig.getTotalLogTime());
            uploadConfig.setCacheBase(inertialLogConfig.getBeforeErrorCount());
            uploadConfig.setTransferDelay(inertialLogConfig.getAfterErrorCount());
            uploadConfig.setUploadInterval(inertialLogConfig.getUploadFrequency());
            uploadConfig.setMaxTransfers(inertialLogConfig.getMaxUploadCountPerHourError());
        }
        recorder = LogManager.getInstance(context, uploadConfig);

        WZULog.d("");
    }

    /**
     * 启动GPS
     */
    public final void startGps() {
        // Returns the shared nmeaAlgo object, which is not put into runningAlgos here.
        // stopAlgorithms therefore leaves it alone and stopGps is what stops it; calling startGps
        // again re-creates and restarts the same object.
        PositionStrategy algo = createAlgo(ProviderType.NMEA.getValue());
        if (null != algo) {
            algo.create(this, context, ProviderType.NMEA.getValue());
            algo.start();
            WZULog.d("start gps:" + algo.isStarted());

            if (algo.isStarted()) {
                WZULog.d("GPS Open success!!!!");
            } else {
                WZULog.e("GPS Open failed!!!!");
            }
        }
    }

    /**
     * 停止GPS
     */
    public final void stopGps() {
        WZULog.d("stop gps...");
        stopNmeaAlgo();
        WZULog.d("stop gps...over");
    }

    public final void startService() {
        try {
            // The signature status is posted as sticky on every call, even when already started,
            // so a subscriber that registers later still receives it.
            if (!WzNativeGlueUtil.isLoaded()) {
                ParamEntry statusEntry = new ParamEntry();
                statusEntry.code = StatusCode.QXWZ_STATUS_SIGNATURE_LOAD_FAILED.getCode();
                EventBus.getDefault().postSticky(statusEntry);
            }
            if (this.started) { //already started
                return;
            }
            // Set before binding, so a second call returns early even while the connection is
            // pending or after a failed bind.
            started = true;
            // Nothing is bound while a service is attached; release() clears it.
            if (null == locationService) {
                // start service
                Intent service = new Intent(context, WZLocationService.class);
                boolean flag = context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                if (!flag) {
                    ParamEntry statusEntry = new ParamEntry();
                    statusEntry.code = StatusCode.QXWZ_STATUS_SERVICE_REGISTER_FAILED.getCode();    //"algo sdk service registered failed";
                    EventBus.getDefault().post(statusEntry);
                }
                WZULog.d("bindService... ctx is " + context + ",Connection is " + serviceConnection + ", return is " + flag);
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    protected final void startAlgorithms() {
        try {
            WZULog.d("");
            // Collects the types that started: PDR 8 and DRIFT 32 give 40. DebugUtil.algoMask
            // stays 0 until the loop ends.
            int algoMask = 0;
            DebugUtil.algoMask = 0;
            try {
                // The handler thread survives stopAlgorithms() and is reused; only release() quits
                // it.
                if (algoHandler == null) {
                    HandlerThread ht = new HandlerThread("wzAlgorithmHandle");
                    ht.start();
                    algoHandler = new Handler(ht.getLooper()) {
                        public final void handleMessage(Message msg) {
                            try {
                                // arg1 is either a control code from 100000 to 100003 or the
                                // source algorithm type; for routed locations, arg2 is the target
                                // type.
                                int type = msg.arg1;
                                int dependAlgoType = msg.arg2;
                                // 100000 is dropped, 100001 logs its text, 100003 does nothing,
                                // and 100002 is the timeout armed by scheduleTimeout.
                                if (type == 100000) {
                                    return;
                                } else if (type == 100001) {
                                    String tag = (String) msg.obj;
                                    WZULog.d(tag);
                                } else if (type == 100003) {
                                } else if (type == 100002) {
                                    // Normal position timeout
                                    if (!outputReceived) {
                                        // No location has been routed since start, so this reports
                                        // NO_GPS_LOCATION and rearms, repeating every 120 s until
                                        // one arrives.
                                        ParamEntry statusEntry = new ParamEntry();
                                        statusEntry.code = StatusCode.QXWZ_STATUS_NO_GPS_LOCATION.getCode();    //"no algo output for 120 seconds";
                                        EventBus.getDefault().post(statusEntry);
                                        scheduleTimeout();
                                    }
                                } else {
                                    if (!outputReceived) {
                                        outputReceived = true;
                                    }

                                    WZLocation loc = (WZLocation) msg.obj;
                                    // Tags the result with both types: source NMEA 1 and target
                                    // PDR 8 on a location of solution type 4 give 13. This is the
                                    // same object that was passed to onLocation, so when one
                                    // source feeds several targets, bits added for earlier targets
                                    // stay on it.
                                    int solutionType = type | dependAlgoType | loc.getSolutionType();
                                    loc.setSolutionType(solutionType);

                                    // A target stopped after the message was queued is missing or
                                    // not started, and the location is dropped.
                                    PositionStrategy algo = runningAlgos.get(dependAlgoType);

                                    if (null != algo && algo.isStarted()) {
                                        algo.pushLocation(loc);
                                    }
                                }
                            } catch (Throwable e) {
                                WZULog.e(String.valueOf(e));
                            }
                        }
                    };
                }
            } catch (Exception e) {
                WZULog.e(e);
            }
            PositionStrategy algo;
            if (null != algoList) {
                // A type with no strategy, a failed start or an exception skips only that type;
                // exceptions are also reported as EX_ALGO_START.
                for (Integer algoType : algoList) {
                    WZULog.d("to start algo " + algoType);
                    algo = createAlgo(algoType);
                    if (null != algo) {
                        try {
                            algo.create(this, context, algoType);
                            algo.start();
                            if (algo.isStarted()) {
                                runningAlgos.put(algoType, algo);
                                algoMask |= algoType;//已开启的算法
                                WZULog.d("start algo " + algo + ", mask is " + DebugUtil.algoMask);
                            }
                        } catch (Exception e) {
                            WZULog.e(e);
                            if (null != uploadController) {
                                uploadController.onCode(StatusCode.EX_ALGO_START.getCode(), "启动算法失败");
                            }
                        }
                    }
                }
            }
            DebugUtil.algoMask = algoMask;
            // Arms the first no-output timeout, which happens only when NMEA is among the running
            // strategies.
            scheduleTimeout();
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    protected final void stopAlgorithms() {
        try {
            PositionStrategy algo;
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the map; each strategy is paused before it is destroyed.
            Iterator<Integer> keyIterator = runningAlgos.keySet().iterator();
            while (keyIterator.hasNext()) {
                int algoType = keyIterator.next();

                algo = runningAlgos.get(algoType);
                if (null != algo) {
                    try {
                        algo.pause();
                        algo.destroy();
                    } catch (Exception e) {
                        WZULog.e(e);
                    }
                    keyIterator.remove();
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    public final void release() {
        try {
            // Strategies in runningAlgos are stopped through the service before it is unbound.
            if (locationService != null) {
                locationService.detachManager();
                if (DebugUtil.enabled) {
                    Log.d("QXLOG", "unbindService ctx is " + context + ", " + serviceConnection);
                }
                context.unbindService(serviceConnection);
                locationService = null;
                WZULog.d2("unbindService");
            }
            if (algoHandler != null) {
                // Quitting discards queued routed locations and any pending timeout.
                algoHandler.getLooper().quit();
                algoHandler = null;
                WZULog.d2("handler looper quit");
            }
            outputReceived = false;
            if (uploadController != null) {
                uploadController.release();
                uploadController = null;
                WZULog.d2("datauploadmanager close");
            }
            // Only the constructor subscribes, so this object receives no more ParamEntry events
            // even if it is started again.
            if (registered) {
                registered = false;
                EventBus.getDefault().unregister(this);
            }
            started = false;
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Stays true until a USER-routed fix has pos flag 6, unless debug is on; after that, every
     * collected NMEA log goes to the recorder.
     */
    boolean firstNmeaLog = true;
    private LogManager recorder;

    /**
     * 收集三大能源传过来的位置信息，最终通过EventBus将其Post出去，然后需要Subscribe这个回调
     *
     * @param algoType 算法类型
     * @param result   位置信息
     */
    public final void onLocation(int algoType, WZLocation result) {
        // Raw NMEA results are posted before any check, even when not started, until a USER route
        // has been seen.
        try {
            // 用户算法未启用时，直接使用GPS输出
            if (!userAlgoActive && algoType == ProviderType.NMEA.getValue()) {
                WZULog.d("use pure gps");
                EventBus.getDefault().post(result);
            }
            // Routing needs a result, a live handler thread and the started flag; uploadController
            // comes from init(), which must already have run.
            if (result == null || algoHandler == null || !started) {
                return;
            }
            // 当前结果，上传云端
            uploadController.onLocation(algoType, result);

            // With the rule 1:0,8, an NMEA result is posted to the app and queued for PDR. A
            // source type with no rule is uploaded but goes nowhere else.
            List<Integer> dependencies = algoDependencies.get(algoType);
            if (dependencies != null && !dependencies.isEmpty()) {
                Message msg;
                for (Integer dependAlgoType : dependencies) {

                    if (dependAlgoType == ProviderType.USER.getValue()) {
                        // 用户算法
                        userAlgoActive = true;

                        // The NMEA log is collected and written to the debug file on every
                        // USER-routed result, but the recorder only gets it under the condition
                        // below.
                        String nmeaLog = LogCollector.collect(5, null);
                        recorder.setFence(result.getSatelliteUsedCount());
                        if (DebugUtil.enabled || !firstNmeaLog || result.getPosFlag() == 6) {//当定位可用的时候，开始收集GPS数据
                            firstNmeaLog = false;
                            if (!TextUtils.isEmpty(nmeaLog)) {
                                recorder.addLog(nmeaLog, result.getSatelliteViewCount());
                            }
                        }
                        DebugUtil.logMessage("algo_nmea.log", nmeaLog);

                        try {
                            if (result != null) {
                                // 把直接输出的算法结果发送出去
                                EventBus.getDefault().post(result);
                            }
                        } catch (Exception e) {
                            WZULog.e(e);
                        }
                    } else {
                        // Only targets present in runningAlgos are queued; the handler thread
                        // checks the target again when it handles the message.
                        PositionStrategy algo = runningAlgos.get(dependAlgoType);
                        if (algo != null) {
                            msg = Message.obtain();
                            msg.arg1 = algoType;// algo处理结果发送
                            msg.arg2 = dependAlgoType;
                            msg.obj = result;
                            algoHandler.sendMessage(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Removing both types from runningAlgos also ends routing to them, because queued and future
     * messages find no target.
     */
    public final void stopPdrAndVdr() {
        stopAlgorithm(ProviderType.PDR.getValue());

        stopAlgorithm(ProviderType.VDR.getValue());
    }

    /**
     * An unknown or already stopped type finds nothing to remove, and nothing happens.
     */
    private void stopAlgorithm(int algoType) {
        try {
            PositionStrategy algo = runningAlgos.remove(algoType);
            if (null != algo) {
                algo.pause();
                algo.destroy();
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Send msg to the algorithm handler.
     *
     * @param msg Msg to send.
     */
    public final void sendMessage(String msg) {
        // Uses code 100000, which the handler discards; with no handler, the exception is caught
        // and logged.
        try {
            Message message = Message.obtain();
            message.arg1 = 100000;
            message.obj = msg;
            algoHandler.sendMessage(message);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Send code message.
     *
     * @param code 状态码
     * @param msg  传递字符串信息
     */
    public final void onCode(int code, String msg) {
        try {
            // These three codes go to the handler thread, where only 100001 has an effect (it logs
            // msg); every other code goes to the upload controller when one exists.
            if (code == 100000 || code == 100001 || code == 100003) {
                Message message = null;
                switch (code) {
                    case 100000:
                        message = Message.obtain();
                        message.obj = msg;
                        message.arg1 = code;
                        break;
                    case 100001:
                        message = Message.obtain();
                        message.obj = msg;
                        message.arg1 = code;
                        break;
                    case 100003:
                        message = Message.obtain();
                        message.obj = msg;
                        message.arg1 = code;
                        break;
                    default:
                        break;
                }
                algoHandler.sendMessage(message);
                return;
            }
            if (null != uploadController) {
                uploadController.onCode(code, msg);
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * Stops the shared instance without clearing nmeaAlgo or removing it from runningAlgos, so a
     * later startGps reuses it.
     */
    private void stopNmeaAlgo() {
        try {
            WZULog.d("stop gps..." + runningAlgos + "," + nmeaAlgo);

            PositionStrategy algo = nmeaAlgo;
            if (null != algo) {
                WZULog.d("stop gps stage2...");

                algo.pause();
                algo.destroy();

                WZULog.d("stop gps stage2...over");
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * 发送handler超时消息，超过规定时间无输出时，handler接收到该消息后发送状态码
     */
    private void scheduleTimeout() {
        // Armed only when NMEA is a running strategy, which means the configured list includes
        // type 1.
        PositionStrategy nmeaAlgo = runningAlgos.get(ProviderType.NMEA.getValue());
        if (nmeaAlgo != null) {
            Message timeout = Message.obtain();
            timeout.arg1 = 100002;// timeout for no output.
            algoHandler.sendMessageDelayed(timeout, 120000l);/*2 minutes*/
        }
    }

    // 解析算法依赖配置，格式为 "算法:依赖1,依赖2;..."
    private void parseAlgoDependencies(String algoDependencies) {
        // For example, 1:0,8;8:32 maps 1 to [0, 8] and 8 to [32]. Segments without exactly one
        // colon, or with an empty side, are skipped. A non-numeric item, such as the empty one in
        // 1:,8, drops the whole segment. A key seen twice keeps its last list.
        if (TextUtils.isEmpty(algoDependencies)) {
            return;
        }
        String[] lines = algoDependencies.split(";");
        if (null == lines || lines.length <= 0) {
            return;
        }
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            String[] items = line.split(":");
            if (null == items || items.length != 2) {
                continue;
            }
            String keyString = items[0];
            String valueString = items[1];
            if (TextUtils.isEmpty(keyString) || TextUtils.isEmpty(valueString)) {
                continue;
            }
            String[] dependencies = valueString.split(",");
            if (null == dependencies || dependencies.length <= 0) {
                continue;
            }

            try {
                int key = Integer.parseInt(keyString);
                List<Integer> dependList = new ArrayList<Integer>(2);
                for (String item : dependencies) {
                    dependList.add(Integer.parseInt(item));
                }
                this.algoDependencies.put(key, dependList);
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    }

    private PositionStrategy nmeaAlgo = null;

    /**
     * 根据算法类型创建对应的定位算法
     */
    private PositionStrategy createAlgo(int algoType) {
        // Each call makes a new strategy, except NMEA, which is one shared object. USER, DIFFLITE
        // and DIFF have no case and return null, so callers skip them.
        PositionStrategy algo = null;
        try {
            if (algoType == ProviderType.DRIFT.getValue()) {
                // 漂流算法
                algo = new DriftStrategy();
            } else if (algoType == ProviderType.VDR.getValue()) {
                // 车载算法
                algo = new VdrStrategy();
            } else if (algoType == ProviderType.PDR.getValue()) {
                // 惯导算法
                algo = new PdrStrategy();
            } else if (algoType == ProviderType.NMEA.getValue()) {
                if (nmeaAlgo == null) {
                    nmeaAlgo = new NmeaStrategy();
                }
                algo = nmeaAlgo;
            } else if (algoType == ProviderType.MAPMATCH.getValue()) {
                // map match algorithm
                algo = new MapMatchStrategy();
            }
        } catch (Exception e) {
            WZULog.e(e);
        }

        return algo;
    }
}
