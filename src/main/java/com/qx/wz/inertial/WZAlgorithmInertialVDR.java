/*
 * Runs a dead-reckoning positioner on top of InertialPositioner. Incoming locations are passed to
 * the native algorithm. Once a parameter key is known and the position is initialized, a repeating
 * task on the "vdr" HandlerThread reads the sensors, feeds four sensor channels to the algorithm
 * and publishes the fused location. The key comes over HTTP, from the MSG_CHECK_CONFIG poll on the
 * "vdrSend" HandlerThread or from fetchKeyTask. The send thread also formats "$GPBAD", "$GPTMP"
 * and "$GPERR" records and posts them through doPost. onStart creates both threads and onStop
 * quits them, resets the configuration state and stops the algorithm.
 */
package com.qx.wz.inertial;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.qx.wz.algo_network.ResponseFormatter;
import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.LocationListenerHolder;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.json.util.JsonUtil;
import com.qx.wz.sdk.core.TimeUtils;
import com.qx.wz.utils.log.WZULog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WZAlgorithmInertialVDR extends InertialPositioner {
    /**
     * Message codes. MSG_FETCH_KEY and MSG_RUN_VDR go to vdrHandler through dispatchMessage. The
     * protected codes are handled directly by sendHandler's handleMessage.
     */
    private final int MSG_FETCH_KEY = 1;
    private final int MSG_RUN_VDR = 2;
    protected final int MSG_ERROR = 3;
    protected final int MSG_REPORT_DR = 4;
    protected final int MSG_REPORT_POSITION = 5;
    protected final int MSG_CHECK_CONFIG = 6;
    protected Handler vdrHandler;
    /**
     * config key
     */
    private String configKey;
    /**
     * send params handler
     */
    protected Handler sendHandler;

    protected int pollInterval = 300;

    /**
     * Dead-reckoning records waiting to be uploaded as one batch. Every access is synchronized on
     * this list.
     */
    protected List<String> pendingRecords;
    /**
     * Batch threshold for pendingRecords. It defaults to 10 and is replaced by the
     * INERTIALPEDCOUNTER extra in init.
     */
    protected int batchSize = 10;
    protected String appKey;
    protected String appSecretId;
    /**
     * When true, processLocation stores a "$01" record in uploadRecord for every processed
     * location. It is set from the INERTIALUPLOAD extra.
     */
    protected boolean uploadEnabled = false;

    String macId = "";

    /**
     * Latest "$01" record built by processLocation. It is written while holding mLock.
     */
    String uploadRecord;

    /**
     * Counts failed config checks. A notice is raised only when the count is a multiple of 60, and
     * onStop resets it to zero.
     */
    int configRetryCount = 0;

    /**
     * Tries to obtain configKey up to three times. After each empty result it sleeps one second,
     * including after the third attempt. It returns as soon as a non-empty key arrives. Any
     * exception, including an interrupted sleep, ends the attempts and reports EX_VDR_SERVERRUN.
     */
    Runnable fetchKeyTask = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < 3; i++) {
                    configKey = fetchKey();
                    WZULog.d(configKey);
                    if (!TextUtils.isEmpty(configKey)) {
                        return;
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                WZULog.e(e);
                notifyStatus(StatusCode.EX_VDR_SERVERRUN,null);
            }
        }
    };
    /**
     * True once vdrParaConfig has succeeded and a location has been processed with the key.
     * deliverResult checks it so the parameter config is applied only once per start.
     */
    private boolean configured;

    /**
     * Makes OUT_VDR fire only for the first non-null result.
     */
    private boolean sensorReady = false;
    /**
     * Timestamp of the previous loop pass, used to detect time going backwards.
     */
    private long lastTimestamp = 0;

    boolean running = false;
    /**
     * Limits the ST_VDR_TS_DECREASE notice to one per instance, although every decrease is still
     * logged.
     */
    boolean firstTsDecrease = true;
    /**
     * One pass of the sensor loop, which reposts itself after each pass. It stamps the reused
     * sensor sample, runs computePosition and publishes any result. It then schedules the next
     * pass so the start-to-start period stays near intervalMs.
     */
    Runnable vdrLoopTask = new Runnable() {
        @Override
        public void run() {
            // The delay starts at intervalMs, and the time spent in this pass is subtracted from
            // it further down.
            long delay = intervalMs;
            long nowNano = 0;
            long afterNano = 0;

            try {
                readSensors();
                // A negative base acts as an "unset" marker. The first pass latches the start
                // times from TimeUtils, and TimeUtils.reset in onStop prepares them for the next
                // run.
                if (baseElapsedMs < 0) {
                    baseElapsedMs = TimeUtils.getStartMillis();
                    WZULog.d("now sensorBeginTime:" + baseElapsedMs);
                }
                if (baseNanoTime < 0) {
                    baseNanoTime = TimeUtils.getStartNanos();
                    WZULog.d("now elapsedNano:" + baseNanoTime);
                }
                long now;
                if (WZConfig.debugEnabled) {
                    nowNano = System.nanoTime();
                    // In debug mode the timestamp comes from WZConfig.lastSensorTime instead of the
                    // clock, so it may repeat or go backwards.
                    now = WZConfig.lastSensorTime;
                } else {
                    nowNano = System.nanoTime();
                    // Converts elapsed nanoseconds into milliseconds added to the base. For
                    // example, a base of 5000 ms with 2,500,000,000 ns elapsed gives 7500.
                    now = baseElapsedMs + (nowNano - baseNanoTime) / 1000000;
                }
                // Only a strict decrease is reported, so equal timestamps are accepted.
                if (now < lastTimestamp) {
                    WZULog.d("VDR时间戳负增长" + " lastTS: " + lastTimestamp + "  nowTS: " + now);
                    if (firstTsDecrease) {
                        firstTsDecrease = false;
                        notifyStatus(StatusCode.ST_VDR_TS_DECREASE, "VDR时间戳负增长" + " lastTS: " + lastTimestamp + "  nowTS: " + now);
                    }
                }

                lastTimestamp = now;

                // sensorSample is reused on every pass rather than copied. It is reset after the
                // algorithm call so the next pass starts from an empty sample.
                sensorSample.setTime(now);

                WZLocation result = computePosition(sensorSample);

                sensorSample.reset();
                if (result != null) {
                    if(!sensorReady){
                        sensorReady = true;
                        notifyStatus(StatusCode.OUT_VDR, null);
                    }
                    WZULog.d("vdrreturn," + result.getLatitude() + "," + result.getLongitude());

                    notifyResult(result);
                }

                afterNano = System.nanoTime();
                // Example: with intervalMs 100 and a pass costing 30 ms, the next pass is posted
                // after 70 ms. If an exception occurs, afterNano stays 0 and the full interval is
                // kept.
                long cost = (afterNano - nowNano) / 1000000;
                delay -= cost;
            } catch (Exception e) {
                WZULog.e(e);
                notifyStatus(StatusCode.EX_VDR_INERTIALRUN, null);
            }

            // An overrun is clamped to an immediate repost. A large overrun is logged, for example
            // a 260 ms pass with a 100 ms interval gives -160.
            if (delay < 0) {
                if (delay < -150) {
                    WZULog.d(afterNano + "," + nowNano);
                }
                delay = 0;
            }
            // Reposting stops once started is false or onStop has cleared vdrHandler, which ends
            // the loop.
            if (started && vdrHandler != null) {
                vdrHandler.postDelayed(vdrLoopTask, delay);
            }
        }
    };

    /**
     * Asks the server for the parameter key with a synchronous POST to "datamm.mm.invokeVDR". It
     * returns the "key" string, or null when the response is missing, empty or cannot be parsed.
     */
    private String fetchKey() {
        String configKey = null;
        // Device and sensor details form the "options" JSON. That JSON is nested as a string
        // inside the "input" JSON, and "input" is nested inside the outer form map.
        Map<String, String> map = new HashMap();
        map.put("vdr", "1");
        map.put("pn", deviceModel);
        map.put("id", macId);
        map.put("sv", nativeVersion);
        map.put("gyro", gyroSensorName);
        map.put("accel", accelSensorName);
        Map<String, String> inputMap = new HashMap<>();
        inputMap.put("options", JsonUtil.toJsonObject(map).toString());
        inputMap.put("deviceId", macId);
        inputMap.put("sn", "inertial");
        inputMap.put("mn", "data");

        // The map variable is reused for the outer parameters, so logRequest below reports the
        // outer map.
        map = new HashMap<>();
        map.put("id", deviceId);
        map.put("input", JsonUtil.toJsonObject(inputMap).toString());

        WZHttpUtil.Response response = httpUtil.doPost("datamm.mm.invokeVDR", map);

        if (response != null) {
            String invokeResult = response.body;
            if (TextUtils.isEmpty(invokeResult)) {
                invokeResult = "sevice data null";
                logRequest(invokeResult, map);
            } else {
                logRequest(invokeResult, map);
                try {
                    // Strips escaping and keeps the text from the first "{" to the first "}". For
                    // example, {\"key\":\"abc\"} becomes {"key":"abc"} and yields abc.
                    invokeResult = invokeResult.replaceAll("\\\\", "");
                    int start = invokeResult.indexOf("{");
                    int end = invokeResult.indexOf("}");
                    // If the braces are missing or out of order, no key is parsed and the method
                    // returns null.
                    if (start < end) {
                        invokeResult = invokeResult.substring(start, end + 1);
                        JSONObject json = (JSONObject) new JSONTokener(invokeResult).nextValue();
                        configKey = json.getString("key");
                        // When sendEnabled is set, the key itself is also forwarded through
                        // notifyError with code 100000.
                        if (sendEnabled) {
                            notifyError(100000, configKey);
                        }
                    }
                } catch (Exception e) {
                    WZULog.e(e);
                }
            }
        } else {
            String invokeResult = "invokeResult null";
            logRequest(invokeResult, map);
        }

        return configKey;
    }

    /**
     * Only when sendEnabled is set, passes the request map and the result text to notifyError with
     * code 100001.
     */
    private void logRequest(String result, Map<String, String> map) {
        if (sendEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("send:").append(JsonUtil.toJsonObject(map))
                    .append(" result:").append(result);
            notifyError(100001, builder.toString());
        }
    }

    /**
     * The pending list's capacity uses the default batchSize, since init has not run yet. The
     * algorithm object is registered as the listener on the LocationListenerHolder singleton.
     */
    public WZAlgorithmInertialVDR(Context context) {
        super(context, 1);
        pendingRecords = new ArrayList(batchSize);
        LocationListenerHolder.getInstance().setListener(algorithm);
    }

    /**
     * Does nothing, not even super.init, when sensorAvailable is false. Otherwise it reads
     * optional extras, and an extra of the wrong type is ignored so the field keeps its default.
     */
    @Override
    public final void init(EngineConfig config) {
        if (!sensorAvailable) {
            return;
        }
        super.init(config);
        if (config != null) {
            Object temp = config.getExtra("INERTIALPEDCOUNTER");
            if (temp instanceof Integer) {
                batchSize = (int) temp;
            }
            temp = config.getExtra("INERTIALAPPKEY");
            if (temp instanceof String) {
                appKey = (String) temp;
            }
            temp = config.getExtra("INERTIALAPPSECRETID");
            if (temp instanceof String) {
                appSecretId = (String) temp;
            }
            temp = config.getExtra("INERTIALUPLOAD");
            if (temp instanceof Boolean) {
                uploadEnabled = (boolean) temp;
            }
        }

        notifyStatus(StatusCode.ST_VDR_ONCREATE, null);
    }


    /**
     * Without sensors this returns before super.onStart. Otherwise it creates each HandlerThread
     * only if its handler is null, so a second start reuses live threads. It then begins the
     * config poll.
     */
    @Override
    final protected void onStart() {
        WZULog.d("");
        if (!sensorAvailable) {
            return;
        }
        super.onStart();
        if (vdrHandler == null) {
            HandlerThread thread = new HandlerThread("vdr");
            thread.start();
            // Exceptions from dispatchMessage are logged here so the looper thread keeps running.
            vdrHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        WZAlgorithmInertialVDR.this.dispatchMessage(msg);
                    } catch (Exception e) {
                        WZULog.e(e);
                    }
                }
            };
        }
        if (sendHandler == null) {
            HandlerThread thread = new HandlerThread("vdrSend");
            thread.start();
            // Handles reports, error records and the config poll on a separate thread so that HTTP
            // calls do not block the sensor loop.
            sendHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case MSG_REPORT_POSITION:
                                if (msg.obj instanceof Position) {
                                    Position p = (Position) msg.obj;
                                    reportPosition(p.latitude, p.longitude);
                                }
                                break;
                            case MSG_REPORT_DR:
                                if (msg.obj instanceof PedestrainDeadReckoning) {
                                    reportDeadReckoning((PedestrainDeadReckoning) msg.obj);
                                }
                                break;
                            case MSG_ERROR:
                                if (msg.obj instanceof Integer) {
                                    String pack = formatErrorRecord((int) msg.obj);
                                    notifyError(10100, pack);
                                }
                                break;
                            case MSG_CHECK_CONFIG:
                                // A code 0 response with a non-empty body sets configKey from the
                                // body with its first and last characters removed, for example
                                // "abc" in quotes becomes abc.
                                WZHttpUtil.Response r = sendPayload("inertial");
                                if (r != null) {
                                    if (r.code == 0) {
                                        if(!TextUtils.isEmpty(r.body)){
                                            configKey = r.body.substring(1, r.body.length() - 1);
                                        }
                                    }
                                }
                                if (DebugUtil.enabled && r != null) {
                                    WZULog.d(ResponseFormatter.formatResponse(r));
                                }
                                if(TextUtils.isEmpty(configKey)) {
                                    //每60s提醒一次
                                    if(configRetryCount % 60 == 0) {
                                        notifyError(100001, "one minuter can't get gpsys config");
                                        if(configRetryCount != 0 && r != null && r.code == 3) {
                                            notifyError(10110, "can't get config, please check network");
                                        } else if(r != null && r.code == 1) {
                                            notifyError(10109, "appKey or appSecret wrong");
                                        }
                                    }
                                    configRetryCount++;
                                }
                        }
                    } catch (Exception e) {
                        WZULog.e(e);
                    } finally {
                        // This runs in finally so the poll continues every 1000 ms even after an
                        // exception, until configKey is non-empty or onStop clears sendHandler.
                        if (MSG_CHECK_CONFIG == msg.what) {
                            if (TextUtils.isEmpty(configKey) && sendHandler != null) {
                                sendHandler.sendEmptyMessageDelayed(MSG_CHECK_CONFIG, 1000);
                            }
                        }
                    }
                }
            };
        }

        // The first config check is queued on the send thread right away.
        sendHandler.sendEmptyMessage(MSG_CHECK_CONFIG);
        notifyError(StatusCode.ST_VDR_REALLYSTART.getCode(), null);
    }

    /**
     * Entry point for incoming locations. A null location is ignored.
     */
    @Override
    final public void deliverResult(WZLocation location) {
        if(location == null){
            return;
        }
        try {
            // Without sensors the location is passed straight through with the algorithm code set
            // to interval.
            if (!sensorAvailable) {
                location.setAlgorithmCode(interval);
                notifyResult(location);
                return;
            }
            // super.deliverResult runs on every call that reaches this point, but the VDR work
            // below waits until a config key exists.
            super.deliverResult(location);

            if (!TextUtils.isEmpty(configKey)) {
                if (!configured) {
                    notifyStatus(StatusCode.NET_VDR_SERVER_CONFIG_NOTEMPTY,null);
                    // The parameter config is applied once, before the first location is
                    // processed. On failure configured stays false, so the next location retries
                    // vdrParaConfig.
                    if (algorithm.vdrParaConfig(configKey) < 0) {
                        //执行vdr算法参数配置失败
                        notifyStatus(StatusCode.EX_VDR_SETPARAMCONFIG,null);
                        return;
                    }
                }
                // Remembering the flag before initLocation detects the single call in which the
                // position becomes initialized, so MSG_RUN_VDR is sent only once per start.
                boolean wasInitialized = positionInitialized;
                initLocation(location);
                processLocation(location);
                // Set after every processed location, so it stays true once vdrParaConfig has
                // succeeded.
                configured = true;
                // The VDR loop is started at the first location that initializes the position.
                if (!wasInitialized && positionInitialized && vdrHandler != null) {
                    vdrHandler.sendEmptyMessage(MSG_RUN_VDR);
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
            notifyStatus(StatusCode.EX_VDR_EXCHANGE,null);
        }

    }

    /**
     * Without sensors nothing is processed. Otherwise, after super.processLocation, it refreshes
     * uploadRecord when upload is enabled.
     */
    @Override
    protected final void processLocation(WZLocation location) {
        if (!sensorAvailable) {
            return;
        }
        super.processLocation(location);

        if (uploadEnabled) {
            synchronized (mLock) {
                uploadRecord = formatOutput(timestamp, macId, location);
            }
        }
    }

    /**
     * Builds a comma-separated "$01" record from the location. An empty station id becomes 0, and
     * fixed filler fields precede the filter value. It returns null for a null location.
     */
    private static String formatOutput(long time, String id, WZLocation location) {
        if (location == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("$01,").append(id).append(",").append(time).append(",")
                .append(location.getPosFlag()).append(",").append(formatCoordinate(location.getLatitude())).append(",")
                .append(formatCoordinate(location.getLongitude())).append(",").append(formatCoordinate(location.getAltitude())).append(",")
                .append(location.getBearing()).append(",").append(location.getSpeed()).append(",").append(location.getUsedSatellites())
                .append(",").append(location.getAccuracy()).append(",").append(location.getSolutionLabel()).append(",").append(location.getDiffAge())
                .append(",")
                .append(TextUtils.isEmpty(location.getStationId()) ? 0 : location.getStationId())
                .append(",0,0,0,0,100,100,100,20,20,20,0,0,").append(location.getFilter());
        return builder.toString();
    }

    /**
     * Runs on the vdr thread and re-posts the matching task to the same handler. Other message
     * codes are ignored.
     */
    protected final void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_FETCH_KEY:
                vdrHandler.post(fetchKeyTask);
                break;
            case MSG_RUN_VDR:
                vdrHandler.post(vdrLoopTask);
                break;
        }
    }

    long minTimestamp = Long.MAX_VALUE;
    long sampleCount = 0;
    int counter2 = 0;
    String lastDebugLine = null;
    String lastDebugDump = null;

    /*package*/ final WZLocation computePosition(SensorParams sample) {
        // Pushes one sample into the algorithm and the formatter. It returns the shared
        // this.location object, updated in place, only when a channel returned 8 and a
        // dead-reckoning result exists. Otherwise it returns null, including for a null sample.
        if (sample != null) {
            // The IMU sample is appended to nmeaFormatter on every call, whether or not a result
            // follows.
            nmeaFormatter.appendImu(sample);
            int ret = 0;
            // Channel codes passed to addSensorEvent are 0 for accelerometer, 1 for gyroscope, 3 for
            // heading and 2 for magnetometer. The heading channel uses only the first value.
            int accRet = algorithm.addSensorEvent(sample.getTime(), 0,
                    sample.getAcceX(), sample.getAcceY(), sample.getAcceZ());
            int gyroRet = algorithm.addSensorEvent(sample.getTime(), 1,
                    sample.getGyroX(), sample.getGyroY(), sample.getGyroZ());
            //HEADING
            int headingRet = algorithm.addSensorEvent(sample.getTime(), 3,
                    sample.getOrientationW(), 0.0, 0.0);
            int magRet = algorithm.addSensorEvent(sample.getTime(), 2,
                    sample.getMagnX(), sample.getMagnY(), sample.getMagnZ());
            // Only the return code 8 from any of the four channels triggers reading a result.
            if (accRet == 8 || gyroRet == 8 || magRet == 8 || headingRet == 8) {
                PedestrainDeadReckoning computingResult = algorithm.getPedestrainDeadReckoning();
                if (computingResult == null) {
                    WZULog.e("Although return 8, pedestrainDeadReckoning is null");
                    ret = 1;
                } else {
                    nmeaFormatter.appendBle();
                    nmeaFormatter.appendWifi();

                    // The BLE, WiFi, dead-reckoning and debug parts are appended before flushing.
                    // sendEnabled selects the full flush over the partial one.
                    lastDebugLine = nmeaFormatter.formatDeadReckoning(computingResult);
                    nmeaFormatter.appendDebug(computingResult.getDebug());
                    if (sendEnabled) {
                        lastDebugDump = nmeaFormatter.flushAll();
                    } else {
                        lastDebugDump = nmeaFormatter.flushPartial();
                    }
                    notifyError(100003, lastDebugDump);
                    // In JIMU mode the debug text is a two-line GPS/VDR summary. In other modes it
                    // is the raw debug string from the algorithm.
                    if (WZConfig.serviceMode == ModuleType.JIMU) {
                        String gpsInfo = null;
                        // location and this.location name the same field, so the GPS line shows
                        // its values from before the updates below.
                        WZLocation lastGpsLocation = location;
                        DecimalFormat df1 = new DecimalFormat("0.00000 ");
                        DecimalFormat df2 = new DecimalFormat("0.00 ");
                        DecimalFormat df3 = new DecimalFormat("0.0 ");

                        StringBuilder builder = new StringBuilder();
                        if (lastGpsLocation != null) {
                            builder.append("GPS:");
                            builder.append(df1.format(lastGpsLocation.getLatitude()))
                                    .append(",").append(df1.format(lastGpsLocation.getLongitude())).append(",").append(df2.format(lastGpsLocation.getHorizontalAccuracy())).append("km/h,")
                                    .append(df3.format(lastGpsLocation.getSigmaNorth())).append("deg,").append(lastGpsLocation.getPosFlag()).append("\n");
                        }
                        if (computingResult != null) {
                            builder.append("VDR:");
                            builder.append(df1.format(computingResult.getLatitude()))
                                    .append(",").append(df1.format(computingResult.getLongitude())).append(",").append(df2.format(computingResult.getSpeed() * 3.6)).append("km/h,")
                                    .append(df3.format(computingResult.getHeading())).append("deg,").append(computingResult.getPosFlag()).append("\n");
                            builder.append(computingResult.getDebug()).append("\n");
                        }
                        gpsInfo = builder.toString();
                        this.location.setDebugInfo(gpsInfo);
                        if (sendEnabled) {
                            notifyError(100001, gpsInfo);
                        }
                    } else {
                        this.location.setDebugInfo(computingResult.getDebug());
                    }
                    this.location.setAlgorithmCode(interval);
                    this.location.setLatitude(computingResult.getLatitude());
                    this.location.setLongitude(computingResult.getLongitude());
                    this.location.setAltitude(computingResult.getAltitude());
                    this.location.setBearing((float) computingResult.getHeading());
                    this.location.setSpeed((float) computingResult.getSpeed());
                    this.location.setPosFlag(computingResult.getPosFlag());
                    // This reads the position flag copied from computingResult two lines above.
                    // The GNSS speed and bearing therefore receive the values just set from the
                    // result.
                    if (location.getPosFlag() == 7) {
                        this.location.setGnssSpeed(location.getSpeed());
                        this.location.setGnssBearing(location.getBearing());
                    }
                    this.location.setAltitude((float) computingResult.getAltitude());
                    this.location.setVelocityN((float) computingResult.getVelocityN());
                    this.location.setVelocityE((float) computingResult.getVelocityE());
                    this.location.setVelocityD((float) computingResult.getVelocityD());
                    this.location.setZuptFlag(computingResult.getZuptFlag());
                    this.location.setPosFlag(computingResult.getPosFlag());
                    this.location.setHorPosStd((float) computingResult.getHorposstd());
                    this.location.setHorVelStd((float) computingResult.getHorvelstd());
                    // 附加信息
                    this.location.setErrFlag(computingResult.getErrFlag());

                    // parseDrivingEvents can throw NumberFormatException. It propagates out of
                    // computePosition and is caught by the loop, which reports EX_VDR_INERTIALRUN.
                    parseDrivingEvents(computingResult.getDebug());
                    ret = 1;
                }
            }
            if (ret != 0) {
                return this.location;
            }
        }
        return null;
    }

    /**
     * Reads driving-event counts from comma-separated "Name:value" tokens. For example,
     * "ACC:3,Decel:0" sets accel to 3 and decel to 0. Matching uses contains in the order shown,
     * so a token containing "ACC" is always treated as acceleration.
     */
    private void parseDrivingEvents(String data) {
        if (!TextUtils.isEmpty(data)) {
            String[] split = data.split(",");
            for (int i = 0; i < split.length; i++) {
                if (split[i] != null && !split[i].isEmpty()) {
                    if (split[i].contains("ACC")) {
                        int acc = Integer.valueOf(extractValue(split[i]));
                        location.setAccel(acc);
                    } else if (split[i].contains("Decel")) {
                        int decel = Integer.valueOf(extractValue(split[i]));
                        location.setDecel(decel);
                    } else if (split[i].contains("SharpTurn")) {
                        int turn = Integer.valueOf(extractValue(split[i]));
                        location.setSharpTurn(turn);
                    } else if (split[i].contains("SharpSwitch")) {
                        int sharpSwitch = Integer.valueOf(extractValue(split[i]));
                        location.setSharpSwitch(sharpSwitch);
                    } else if (split[i].contains("OverSpeed")) {
                        int overSpeed = Integer.valueOf(extractValue(split[i]));
                        location.setOverSpeed(overSpeed);
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the first colon, or the whole string when there is no colon, because
     * indexOf returns -1.
     */
    private static String extractValue(String data) {
        int index = data.indexOf(":");
        return data.substring(index + 1);
    }

    /**
     * Without sensors this returns before super.onStop.
     */
    @Override
    final protected void onStop() {
        if (!sensorAvailable) {
            return;
        }
        super.onStop();
        // Resetting configured and the retry counter makes the next start re-apply vdrParaConfig
        // and restart the one-minute notices.
        configRetryCount = 0;
        configured = false;

        // Quitting the loopers and nulling the handlers stops the sensor loop from reposting and
        // the config poll from rescheduling.
        if (vdrHandler != null) {
            vdrHandler.getLooper().quit();
            vdrHandler = null;
        }

        if (sendHandler != null) {
            sendHandler.getLooper().quit();
            sendHandler = null;
        }
        notifyStatus(StatusCode.NT_INERTIAL_STOP, null);

        // The algorithm is stopped after both threads have been told to quit. statusReported is
        // cleared for the next run.
        algorithm.stopINS();

        notifyStatus(StatusCode.ST_VDR_REALLYSTOP, null);
        statusReported = false;

        // Resetting TimeUtils lets the next run's loop latch fresh start times.
        TimeUtils.reset();
        WZULog.d("");
        WZULog.d2("vdr really stop");
    }

    /**
     * Every upload from this class goes through postRequest under the "datamm.mm.invokeVDR" method
     * name.
     */
    @Override
    final WZHttpUtil.Response doPost(Map<String, String> params, String uploadData) {
        return postRequest(params, "datamm.mm.invokeVDR", uploadData);
    }

    /**
     * Message payload for MSG_REPORT_POSITION, read by the send thread.
     */
    public final class Position {
        public double latitude;
        public double longitude;
    }

    /**
     * Builds a "$GPBAD" record with the current wall-clock time, the coordinates, the device id
     * and the model. It echoes the record through notifyError 100000 and posts it with the app
     * credentials.
     */
    final WZHttpUtil.Response reportPosition(double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append("$GPBAD,1,5,").append(System.currentTimeMillis()).append(",")
                .append(latitude).append(",")
                .append(longitude).append(",")
                .append(macId).append(",").append(deviceModel);
        String data = builder.toString();
        notifyError(100000, data);
        HashMap params = new HashMap();
        params.put("sn", "inertial");
        params.put("mn", "data");
        params.put("appKey", appKey);
        params.put("appSecretId", appSecretId);
        params.put("macid", macId);
        params.put("data", data);

        return doPost(params, data);
    }

    /**
     * Queues one "$GPTMP" bias record and posts nothing until batchSize records have accumulated.
     * It returns null when dr is null or the batch is not yet full.
     */
    final WZHttpUtil.Response reportDeadReckoning(PedestrainDeadReckoning dr) {
        if (dr == null) {
            return null;
        }
        String data = null;
        synchronized (pendingRecords) {
            StringBuilder builder = new StringBuilder();
            data = formatOutput(dr);
            notifyError(100000, data);
            pendingRecords.add(data);
            // At the threshold every pending record is joined with "@" and removed. For example,
            // with batchSize 3 the records A, B and C are sent as "A@B@C".
            if (pendingRecords.size() >= batchSize) {
                Iterator<String> iterator = pendingRecords.iterator();
                while (iterator.hasNext()) {
                    builder.append(iterator.next()).append("@");
                    iterator.remove();
                }
                // Drops the trailing "@" added after the last record.
                data = builder.substring(0, builder.length() - 1);
            } else {
                data = null;
            }
        }

        // The HTTP post runs outside the lock, so other threads can queue records during the
        // request.
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        HashMap params = new HashMap();
        params.put("sn", "inertial");
        params.put("mn", "data");
        params.put("appKey", appKey);
        params.put("appSecretId", appSecretId);
        params.put("macid", macId);
        params.put("data", data);
        return doPost(params, data);
    }

    /**
     * Formats the algorithm's gyroscope and accelerometer bias values into a "$GPTMP" record with
     * a fixed ",0," field after the timestamp.
     */
    private String formatOutput(PedestrainDeadReckoning dr) {
        if (dr == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("$GPTMP,1,10,").append(System.currentTimeMillis()).append(",0,")
                .append(dr.getGyroBiasX()).append(",").append(dr.getGyroBiasY()).append(",")
                .append(dr.getGyroBiasZ()).append(",").append(dr.getAccBiasX()).append(",")
                .append(dr.getAccBiasY()).append(",").append(dr.getAccBiasZ()).append(",")
                .append(macId).append(",").append(deviceModel);
        return builder.toString();
    }

    /**
     * Uses five decimals, and the pattern adds a literal trailing space, so 31.2 becomes "31.20000
     * ".
     */
    private static String formatCoordinate(double coordinate) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00000 ");
        return decimalFormat.format(coordinate);
    }

    /**
     * Builds a "$GPERR" record from the flag, the current time, the device id and the model.
     */
    final String formatErrorRecord(int flag) {
        StringBuilder builder = new StringBuilder();
        builder.append("$GPERR,1,4,").append(System.currentTimeMillis())
                .append(",").append(flag)
                .append(",").append(macId)
                .append(",").append(deviceModel);
        return builder.toString();
    }
}
