/*
 * Runs pedestrian dead reckoning on its own handler thread. onStart checks offline permission,
 * creates the thread, asks for the server configuration and starts the sensor loop. Each loop pass
 * reads the sensors and stamps the sample with a millisecond time. calculatePdr then feeds
 * accelerometer, magnetometer and gyroscope axes to the native algorithm and publishes any
 * location it returns. deliverResult applies the server configuration once before handing
 * locations on. An offline task counts down the allowed offline time in 30-second steps, and
 * onStop clears started and quits the looper, which ends both loops.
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
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.sdk.core.TimeUtils;
import com.qx.wz.utils.log.WZULog;

import java.util.Map;

/**
 * Loop passes, the config fetch and the offline countdown all run on the one handler thread
 * created in onStart, so they run one after another.
 */
public class WZAlgorithmInertialPDR extends InertialPositioner {
    /**
     * Message code whose handling posts loopTask onto the handler.
     */
    private final int msgStartLoop = 1;
    /**
     * Message code whose handling fetches the "pdr" configuration over HTTP and stores a non-empty
     * body.
     */
    protected final int msgFetchConfig = 6;
    /**
     * Created lazily in onStart and set to null in onStop; loopTask checks it before rescheduling
     * itself.
     */
    private Handler handler;
    private boolean started;


    /**
     * Set only after vdrParaConfig returns a non-negative value. A negative result leaves it
     * false, so the next deliverResult tries again.
     */
    private boolean configParsed;
    /**
     * Starts as the stored value in onStart and is replaced when a fetch succeeds, so until the
     * reply arrives the stored value is used.
     */
    private String serviceConfig;

    private OfflineWorkPrefs offlineLimiter;
    private OfflineCheckTask offlineCheck;

    /**
     * Makes OUT_PDR go out only once, on the first non-null location after this instance is
     * created.
     */
    private boolean beginTimeRecorded = false;
    // 上一次循环的时间戳
    private long lastTimestamp = 0;
    /**
     * Wall-clock anchor taken on the first loop pass; later times are this plus the monotonic time
     * elapsed since sensorBeginNanos.
     */
    long sensorBeginTime = -1;
    long sensorBeginNanos = -1;
    boolean firstDecreaseWarning = true;
    /**
     * PDR计算
     */
    Runnable loopTask = new Runnable() {
        @Override
        public final void run() {
            // Starts at the full interval. If an exception skips the subtraction below, the next
            // pass waits the whole interval.
            long delayTime = intervalMs;
            try {
                // Called on every pass as well as in onStart.
                initSensors();
                // sensorBeginTime在第一次记录，第一次记录的时间是当前系统时间
                if (sensorBeginTime < 0) {
                    sensorBeginTime = System.currentTimeMillis();
                    WZULog.d("sensorBeginTime " + sensorBeginTime);
                }
                if (sensorBeginNanos < 0)
                    sensorBeginNanos = System.nanoTime();
                long nowRunTimeNanos;
                // 当前时间戳
                long nowTS;
                // In debug mode the time is taken from WZConfig.lastSensorTime instead of the
                // derived clock. nowRunTimeNanos is still read so the delay calculation works.
                if (WZConfig.debugEnabled) {
                    nowRunTimeNanos = System.nanoTime();
                    nowTS = WZConfig.lastSensorTime;
                } else {
                    nowRunTimeNanos = System.nanoTime();
                    // Example: a begin time of 1,000,000 ms plus 2,500,000,000 ns elapsed gives
                    // 1,000,000 + 2500 = 1,002,500 ms, which keeps stepping forward even if the
                    // wall clock is changed.
                    nowTS = sensorBeginTime + (nowRunTimeNanos - sensorBeginNanos) / 1000000L;
                }
                // 当前时间戳与上一次时间戳关系
                if (nowTS < lastTimestamp) {
                    WZULog.d("PDR时间戳负增长 lastTS: " + lastTimestamp + "  nowTS: " + nowTS);
                    // Logged on every decrease but reported only once per instance. In debug mode
                    // the time comes from WZConfig.lastSensorTime, so decreases are possible there.
                    if (firstDecreaseWarning) {
                        firstDecreaseWarning = false;
                        notifyStatus(StatusCode.ST_PDR_TS_DECREASE, "PDR时间戳负增长 lastTS: " + lastTimestamp + "  nowTS: " + nowTS);
                    }
                }
                // Updated even after a decrease, so the next comparison is made against the lower
                // value.
                lastTimestamp = nowTS;

                readSensors();
                sensorSample.setTime(nowTS);

                WZLocation location = calculatePdr(sensorSample);
                // Reset after use on every pass, whether or not a location came back.
                sensorSample.reset();

                if (null != location) {
                    if (!beginTimeRecorded) {
                        beginTimeRecorded = true;
                        WZULog.d("sensorBeginTime nano " + sensorBeginNanos);
                        notifyStatus(StatusCode.OUT_PDR, null);
                    }
                    WZULog.d("pdrreturn>> " + location.getLatitude() + "," + location.getLongitude() + ","
                            + location.getPosFlag() + "," + location.getDiffStatus());
                    notifyResult(location);
                }
                // Subtracts this pass's run time from the interval. With an interval of 20 ms and
                // a 7 ms pass the next pass waits 13 ms; a 25 ms pass gives -5, which is raised to
                // 0 below.
                delayTime -= (System.nanoTime() - nowRunTimeNanos) / 1000000L;
            } catch (Exception e) {
                WZULog.e(e);
                notifyStatus(StatusCode.EX_PDR_INERTIALRUN, null);
            }
            if (delayTime < 0) {
                delayTime = 0;
            }
            // After stop, handler is null or started is false, so the loop stops rescheduling
            // itself.
            if (started && handler != null) {
                handler.postDelayed(loopTask, delayTime);
            }
        }
    };
    private StringBuilder spareBuilder = new StringBuilder();
    private StringBuilder debugBuilder = new StringBuilder();
    StringBuilder pdrSentenceBuilder = new StringBuilder();

    /**
     * The offline limiter is created with the "pdr" name; the later offline checks use static
     * OfflineWorkPrefs methods.
     */
    public WZAlgorithmInertialPDR(Context context) {
        super(context, 0);
        this.offlineLimiter = new OfflineWorkPrefs(context, "pdr");
    }

    @Override protected final void onStart() {
        // The cast unboxes the extra, so the config must hold ISONLINECONFIG; a missing value
        // throws NullPointerException here.
        WZULog.d("has network:" + (boolean) config.getExtra("ISONLINECONFIG"));
        if (!((boolean) config.getExtra("ISONLINECONFIG")) && sensorAvailable) {
            // When offline, availability depends on the stored offline permission, and the message
            // is set even if permission is granted.
            sensorAvailable = OfflineWorkPrefs.canWorkOffline();
            sensorStatusMessage = "No offline work permission";
            WZULog.d("canUseInertial:" + sensorAvailable + ",whyCanntUseInertial:" +
                    sensorStatusMessage);
        }
        // Returning here skips thread creation, so onStop and deliverResult also take their
        // unavailable paths.
        if (!sensorAvailable) {
            return;
        }
        serviceConfig = OfflineWorkPrefs.getGpsysValue();
        super.onStart();
        if (handler == null) {
            HandlerThread thread = new HandlerThread("vdr");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case msgStartLoop:
                                // Posting instead of calling run directly lets the first pass
                                // start after this message finishes.
                                handler.post(loopTask);
                                break;
                            case msgFetchConfig:
                                WZHttpUtil.Response response = sendPayload("pdr");
                                if (response != null && response.code == 0) {
                                    if (!TextUtils.isEmpty(response.body)) {
                                        // Drops the first and last characters of the body, e.g. a
                                        // body of five characters keeps the middle three. A
                                        // one-character body throws, and the catch below logs it.
                                        serviceConfig = response.body.substring(1,
                                                response.body.length() - 1);
                                        OfflineWorkPrefs.saveGpsysValue(serviceConfig);
                                    }
                                }
                                if (DebugUtil.enabled) {
                                    WZULog.d(ResponseFormatter.formatResponse(response));
                                }
                                break;
                        }
                    } catch (Exception e) {
                        WZULog.e(e);
                    }
                }
            };
        }
        // Offline only: the first countdown runs 30 seconds after start.
        if (!((boolean) config.getExtra("ISONLINECONFIG"))) {
            offlineCheck = new OfflineCheckTask();
            handler.postDelayed(offlineCheck, 30 * 1000);
        }

        // The fetch runs on the handler thread, so onStart carries on without waiting for the
        // reply.
        handler.sendEmptyMessage(msgFetchConfig);
        notifyStatus(StatusCode.ST_PDR_REALLYSTART, null);
        initSensors();
        // Guards against starting a second loop when onStart runs again.
        if (!started) {
            started = true;

            if (handler != null)
                handler.sendEmptyMessage(msgStartLoop);
        }
        WZULog.d("reallyStart success");
    }

    @Override
    public final int getStatusMask() {
        int mask = super.getStatusMask();
        // Depends on the exact text set in onStart. Changing either string drops bit 0x10.
        if (sensorStatusMessage.equals("No offline work permission")) {
            // Adds bit 0x10 to the superclass mask to report the missing offline permission.
            mask = mask | 0x10;
        }
        return mask;
    }

    /**
     * Builds a comma-separated $GPSYS line with the current date and time followed by the device
     * model, sensor names, both version strings and the device id.
     */
    @Override final String buildNmeaSentence() {
        String date = TimeUtils.formatTime("yyyyMMdd", System.currentTimeMillis());
        String time = TimeUtils.formatTime("HHmmss", System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        builder.append("$GPSYS,1,10,");
        builder.append(date).append(",");
        builder.append(time).append(",");
        builder.append(deviceModel).append(",").
                append(accelSensorName).append(",").
                append(magneticSensorName).append(",").
                append(gyroSensorName).append(",").
                append(pressureSensorName).append(",").
                append(softwareVersion).append(",").
                append(nativeVersion).append(",").
                append(deviceId);
        return builder.toString();
    }

    @Override
    final WZHttpUtil.Response doPost(Map<String, String> params, String extra) {
        // Sends the parameters under the "datamm.mm.invokePDR" method name.
        return postRequest(params, "datamm.mm.invokePDR", extra);
    }

    @Override protected final void onStop() {
        // Mirrors onStart: if the sensors were unavailable nothing was started, so no stop
        // statuses are sent.
        if (!sensorAvailable) {
            return;
        }
        super.onStop();
        // Cleared before the looper quits, so a pass that is running sees started false and does
        // not repost.
        started = false;
        if (handler != null) {
            // Quitting the looper drops its pending messages and runnables, including the loop and
            // the offline countdown; nulling the handler lets a later onStart build a new thread.
            handler.getLooper().quit();
            handler = null;
        }

        notifyStatus(StatusCode.NT_INERTIAL_STOP, null);
        algorithm.stopINS();
        notifyStatus(StatusCode.ST_PDR_REALLYSTOP, null);
        WZULog.d2("");
    }

    @Override public final void deliverResult(WZLocation location) {
        if (location == null)
            return;

        try {
            // When unavailable, the location is passed on with the reason as debug info, skipping
            // the superclass and the configuration step.
            if (!sensorAvailable) {
                location.setDebugInfo(sensorStatusMessage);
                notifyResult(location);
                return;
            }
            super.deliverResult(location);
            // With no configuration yet, only the superclass sees the location and processLocation
            // is skipped.
            if (!TextUtils.isEmpty(serviceConfig)) {
                if (!configParsed) {
                    WZULog.d("mServiceConfigStr:" + serviceConfig);
                    notifyStatus(StatusCode.NET_PDR_SERVER_CONFIG_NOTEMPTY, serviceConfig);
                    int serviceConfigState = algorithm.vdrParaConfig(serviceConfig);
                    if (serviceConfigState < 0) {
                        notifyStatus(StatusCode.EX_PDR_SETPARAMCONFIG, null);
                        // Skips processLocation for this location; configParsed stays false, so
                        // parsing is tried again next time.
                        return;
                    }
                    configParsed = true;
                }
                processLocation(location);
            }
        } catch (Exception e) {
            WZULog.e(e);
            notifyStatus(StatusCode.EX_PDR_EXCHANGE, null);
        }
    }

    // 获取经纬度等信息
    final WZLocation calculatePdr(SensorParams sample) {
        // Returns null when the sample is null or when none of the three sensor calls returns 8.
        if (sample != null) {
            // Wall-clock time at the start of the call; it becomes the location time instead of
            // the sample time.
            long time = System.currentTimeMillis();
            nmeaFormatter.appendImu(sample);

            // 1.重力传感器
            int accRet = algorithm
                    .addSensorEvent(sample.getTime(),
                            0,
                            sample.getAcceX(),
                            sample.getAcceY(),
                            sample.getAcceZ());

            // 2.磁场传感器
            int magRet = algorithm
                    .addSensorEvent(sample.getTime(),
                            1,
                            sample.getMagnX(),
                            sample.getMagnY(),
                            sample.getMagnZ());

            // 3.陀螺仪传感器
            int gyroRet = algorithm
                    .addSensorEvent(sample.getTime(),
                            2,
                            sample.getGyroX(),
                            sample.getGyroY(),
                            sample.getGyroZ());
            // Any one of the three calls returning 8 is enough to read the reckoning result.
            if (accRet == 8 || magRet == 8 || gyroRet == 8) {
                PedestrainDeadReckoning reckoning = algorithm.getPedestrainDeadReckoning();
                if (reckoning != null) {
                    String sentence = null;
                    location.setTimeGetNmea(timestamp);
                    location.setLatitude(reckoning.getLatitude());
                    location.setLongitude(reckoning.getLongitude());
                    location.setAltitude(reckoning.getAltitude());
                    location.setBearing((float) reckoning.getHeading());
                    // The vertical accuracy field carries the reckoning speed, and the diff status
                    // set below carries the step count.
                    location.setVerticalAccuracy((float) reckoning.getSpeed());
                    location.setRangeResidual(reckoning.getDistance());
                    location.setTime(time);


                    // Reused builder, cleared so each location's debug text holds only this step.
                    debugBuilder.delete(0, debugBuilder.length());

                    debugBuilder.append("[PDR] 步数:");
                    debugBuilder.append(reckoning.getStepCnt());
                    debugBuilder.append(" 航向:").append(reckoning.getHeading()).
                            append("度 行走距离:").append(reckoning.getDistance()).
                            append("米 误差:").append(reckoning.getTotalDistanceError()).
                            append(" 纬度:").append(reckoning.getLatitude()).
                            append(" 经度:").append(reckoning.getLongitude()).
                            append(" 高度:").append(reckoning.getAltitude()).
                            append(" GPS速度:").append(location.getSpeed()).
                            append(" 方向角:").append(location.getBearing()).
                            append(" 精度：").append(location.getAccuracy()).
                            append(" Provider:").append(location.getProvider());


                    location.setDebugInfo(debugBuilder.toString());
                    location.setPosFlag(reckoning.getPosFlag());
                    location.setDiffStatus(reckoning.getStepCnt());

                    nmeaFormatter.appendBle();
                    nmeaFormatter.appendWifi();
                    nmeaFormatter.formatDeadReckoning(reckoning);
                    nmeaFormatter.appendDebug(location.getDebugInfo());
                    WZULog.d("ndk debuginfo:" + reckoning.getDebug());
                    // With sending on, the full flush is followed by a $GPPDR line built from the
                    // reckoning values and three fixed zero fields. Otherwise a partial flush is
                    // used, and an exception there leaves the sentence null.
                    if (sendEnabled) {
                        sentence = nmeaFormatter.flushAll();
                        if (sentence != null) {
                            sentence += "\n";
                            pdrSentenceBuilder.delete(0, pdrSentenceBuilder.length());
                            pdrSentenceBuilder.append("$GPPDR,1,12,").append(reckoning.getStepCnt()).append(",")
                                    .append(reckoning.getSpeed()).append(",").append(reckoning.getStrideLength())
                                    .append(",").append(reckoning.getDistance()).append(",")
                                    .append(reckoning.getWalkingAngle()).append(",").append(reckoning.getHeading())
                                    .append(",").append(reckoning.getPitch()).append(",").append(reckoning.getRoll())
                                    .append(",0.0,0.0,0.0,").append(reckoning.getBodyPosition());
                            sentence += pdrSentenceBuilder.toString();
                            sentence += "\n";
                        }
                    } else {
                        try {
                            sentence = nmeaFormatter.flushPartial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Called with code 100003 every time a reckoning is read, even when the
                    // sentence is null.
                    notifyError(100003, sentence);
                    return location;
                } else {
                    // A null reckoning still returns location, with nothing written to it by this
                    // call.
                    WZULog.e("pedestrainDeadReckoning is null");
                    return location;
                }
            }
        }
        return null;
    }

    private final class OfflineCheckTask implements Runnable {
        @Override
        public final void run() {
            // Remaining offline time, reduced by 30 on each 30-second run. Example: 45 is saved as
            // 15 and rescheduled; on the next run 15 becomes -15 and the positioner stops.
            long offlineWorkTime = OfflineWorkPrefs.getOfflineWorkTime();
            offlineWorkTime -= 30;
            if (offlineWorkTime <= 0) {
                notifyStatus(StatusCode.QXWZ_STATUS_NETWORK_UNAVAILABLE,
                        "Out of Offline limitation");
                // Removes any pending copy before onStop quits the thread.
                handler.removeCallbacks(offlineCheck);
                onStop();
                return;
            }
            OfflineWorkPrefs.saveOfflineWorkTime(offlineWorkTime);
            // Removing before reposting leaves at most one pending countdown on the handler.
            handler.removeCallbacks(offlineCheck);
            handler.postDelayed(offlineCheck, 30 * 1000);
        }
    }
}
