/*
 * Feeds the solving engine with platform location fixes combined with NMEA sentences. create wires
 * a filtering NMEA receiver to the batch listener and reads the gyro scale and coordinate setting
 * from the SDK config. start opens a location provider through ProviderManager with
 * locationListener, and pause closes it. locationListener keeps the latest fix from the configured
 * provider and forwards each non-empty sentence to the receiver, which hands batches back to
 * nmeaListener. Each batch gets a $GPACC line built from the stored fix, is filtered, and is
 * parsed for GGA and RMC fields into a WZLocation that goes to the algorithm manager, while
 * lifecycle steps and first-time milestones are posted as ParamEntry events on the default
 * EventBus.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.log.upload.LogCollector;
import org.greenrobot.eventbus.EventBus;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.NmeaType;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.sdk.config.SdkConfig;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.sdk.control.nmea2.NmeaBatchListener;
import com.qx.wz.sdk.control.nmea2.NmeaFilter;
import com.qx.wz.sdk.control.nmea2.NmeaReceiver;
import com.qx.wz.sdk.control.nmea2.NmeaSentenceUtil;
import com.qx.wz.sdk.control.provider.ProviderManager;
import com.qx.wz.provider.location.LocationCallback;
import com.qx.wz.utils.log.WZULog;

import java.util.List;

/**
 * 从系统获取Location与NMEA数据，处理后交给解算引擎
 */

public final class NmeaStrategy implements PositionStrategy {
    /**
     * Set to true when start begins, then replaced by the result of startProvider; pause clears
     * it, and isStarted reports it.
     */
    private boolean started;
    private WZAlgorithManager algorithmManager;
    /**
     * Passed with every location to algorithmManager.onLocation so the manager knows which
     * algorithm the data belongs to.
     */
    private int algorithmId;
    private ProviderManager providerManager;
    private SdkManager configManager;
    private NmeaReceiver nmeaReceiver;
    private NmeaSentenceUtil sentenceUtil;
    private Context context;
    /**
     * Copied from the config's isEncryptEnabled in create; when true, GGA latitude and longitude
     * replace those of the platform fix.
     */
    private boolean coordinateEnabled;
    /**
     * Each flag lets its event be posted once for the life of this object; pause does not reset
     * them.
     */
    private boolean nmeaReceivedLogged, filterOutLogged, nmeaPassedLogged, locationLogged;
    /**
     * Latest fix from the configured provider; batches are dropped while it is null, such as
     * before the first fix or after pause.
     */
    private Location lastLocation;
    // location config
    String providerName;
    /**
     * Together with providerName, the settings last used to open the provider, compared by
     * isSameConfig so that a repeated start with equal values does nothing.
     */
    long minTime;
    float minDistance;
    @Override
    public void create(WZAlgorithManager manager, Context context, int algId) {
        this.algorithmManager = manager;
        this.context = context;
        this.algorithmId = algId;

        if (this.providerManager == null && context != null) {
            this.providerManager = ProviderManager.getInstance(context);
        }

        if (this.configManager == null && context != null) {
            this.configManager = SdkManager.getInstance(context);
        }

        if (this.nmeaReceiver == null) {
            this.nmeaReceiver = new NmeaFilter();
        }
        // Registered on every call, so the receiver delivers its batches to nmeaListener even when
        // it already existed.
        this.nmeaReceiver.setListener(this.nmeaListener);
        if (configManager.getConfig() != null) {
            nmeaReceiver.setScale(configManager.getConfig().getGyroScale());
        }

        if (this.sentenceUtil == null) {
            this.sentenceUtil = new NmeaSentenceUtil();
        }

        if (configManager.getConfig() != null) {
            coordinateEnabled = configManager.getConfig().isEncryptEnabled();
        }

        ParamEntry paramEnt = new ParamEntry();
        paramEnt.code = StatusCode.ST_NMEAIMPL_ONCREATE.getCode();
        EventBus.getDefault().post(paramEnt);
    }

    @Override
    public void pushLocation(WZLocation mLocation) {
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns false for an empty provider, and after pause providerName is null, so the next start
     * always reopens the provider; the float distance is compared with ==.
     */
    private boolean isSameConfig(String pro, long min, float dis) {
        if (TextUtils.isEmpty(pro)) return false;
        boolean ret = false;
        if (TextUtils.equals(pro, providerName) && min == minTime && dis == minDistance) {
            ret = true;
        }
        return ret;
    }

    /**
     * 开始工作，可重复多次调用
     */
    @Override
    public void start() {//打开Location资源,使SDK直接调用Location接口获取Location并注入解算引擎
        if (providerManager == null) return;
        started = true;
        String provider;
        long minTime;
        float minDistance;
        // Without a config the defaults are the GPS provider, a 1000 ms interval and a 1 m
        // distance.
        final SdkConfig config = configManager.getConfig();
        if (config == null) {
            provider = LocationManager.GPS_PROVIDER;
            minTime = 1000L;
            minDistance = 1.f;
            // An unchanged provider, interval and distance since the last start (no pause between)
            // returns here, so startProvider is not called again and no ON_START event is posted.
            if (isSameConfig(provider, minTime, minDistance)) return;
            providerName = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
        } else {
            provider = config.getLocationProvider();
            // Invalid config values are logged and start returns without opening the provider or
            // posting ON_START.
            if (TextUtils.isEmpty(provider)) {
                WZULog.e("provider is null");
                return;
            }
            minTime = config.getLocationIntervalMs();
            if (minTime <= 0) {
                WZULog.e("minTime is negtive");
                return;
            }
            minDistance = config.getMinDistance();
            if (minDistance <= 0) {
                WZULog.e("distance is negtive");
                return;
            }
            if (isSameConfig(provider, minTime, minDistance)) return;
            providerName = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
        }
        if (providerManager != null) {
            WZULog.d("to open location resource");
            // started now reflects whether the provider actually opened; the first argument
            // matches the one passed to stopProvider in pause.
            started = providerManager.startProvider(2,
                    locationListener, providerName, this.minTime, this.minDistance, true);
            WZULog.d("to open location resource over mStartBln is " + started);
        }

        ParamEntry paramEnt = new ParamEntry();
        paramEnt.code = StatusCode.ST_NMEAIMPL_ONSTART.getCode();
        EventBus.getDefault().post(paramEnt);
    }

    /**
     * 暂停工作，释放系统资源
     */
    @Override
    public void pause() {
        started = false;
        // Clearing the fix means batches that arrive after pause are dropped until a new fix comes
        // in.
        lastLocation = null;
        // The provider is closed below, so the next start() must not take it as already open.
        providerName = null;
        if (providerManager != null) {
            providerManager.stopProvider(2, locationListener);
        }

        ParamEntry paramEnt = new ParamEntry();
        paramEnt.code = StatusCode.ST_NMEAIMPL_ONPAUSE.getCode();
        EventBus.getDefault().post(paramEnt);
    }

    @Override
    public void destroy() {
        // Only the receiver is stopped here; the location provider is closed by pause.
        if (nmeaReceiver != null) {
            nmeaReceiver.stop();
        }
    }

    LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            // The first callback posts ST_NMEA_LOCATION_CHANGED whatever the location, even null,
            // but only when an algorithm manager is set.
            if (!locationLogged) {
                locationLogged = true;
                if (algorithmManager != null) {
                    ParamEntry paramEnt = new ParamEntry();
                    paramEnt.code = StatusCode.ST_NMEA_LOCATION_CHANGED.getCode();
                    paramEnt.value = "location:" + location + "  mProvider:" + providerName + " locationProvider:"
                            + (location == null ? "" : location.getProvider());
                    EventBus.getDefault().post(paramEnt);
                }
            }
            // Only fixes whose provider equals providerName are kept; with providerName "gps", a
            // "network" fix is ignored.
            if (location != null && !TextUtils.isEmpty(providerName)
                    && providerName.equals(location.getProvider())) {
                lastLocation = location;
            }
        }

        @Override
        public void onNmea(long timestamp, String nmea) {
            if (!nmeaReceivedLogged) {
                nmeaReceivedLogged = true;
                ParamEntry paramEnt = new ParamEntry();
                paramEnt.code = StatusCode.ST_NMEA_RECEIVED.getCode();
                paramEnt.value = "Nmea data received: " + nmea;
                EventBus.getDefault().post(paramEnt);
            }
            // Empty sentences are skipped; the rest go to the receiver, which batches them and
            // calls onBatch.
            if (!TextUtils.isEmpty(nmea)) {
                if (nmeaReceiver != null) {
                    nmeaReceiver.onSentence(timestamp, nmea);
                }
            }
        }
    };

    NmeaBatchListener nmeaListener = new NmeaBatchListener() {
        @Override
        public void onBatch(List<String> nmeaList) {
            try {
                // Posted on the first batch even when the list is null or empty.
                if (!filterOutLogged) {
                    filterOutLogged = true;
                    ParamEntry paramEnt = new ParamEntry();
                    paramEnt.code = StatusCode.ST_NMEA_FILTER_OUT.getCode();
                    paramEnt.value = "Nmea filter out " + nmeaList;
                    EventBus.getDefault().post(paramEnt);
                }
                if (nmeaList != null && !nmeaList.isEmpty() && algorithmManager != null) {
                    // No fix yet means nothing is delivered for this batch.
                    if (lastLocation == null) return;
                    if (!nmeaPassedLogged) {
                        nmeaPassedLogged = true;
                        ParamEntry paramEnt = new ParamEntry();
                        paramEnt.code = StatusCode.ST_NMEA_PASSED.getCode();
                        paramEnt.value = "Nmea Passed";
                        EventBus.getDefault().post(paramEnt);
                    }
                    StringBuilder sb = new StringBuilder();
                    // The line reads like "$GPACC,0,7,<current ms>,31.2,121.5,10.0,90.0,1.5,5.0"
                    // followed by a newline, with latitude, longitude, altitude, bearing, speed
                    // and accuracy taken from lastLocation.
                    sb.append("$GPACC").append(",");
                    sb.append("0").append(",").append("7").append(",")
                            .append(System.currentTimeMillis()).append(",")
                            .append(lastLocation.getLatitude()).append(",")
                            .append(lastLocation.getLongitude()).append(",")
                            .append(lastLocation.getAltitude()).append(",")
                            .append(lastLocation.getBearing()).append(",")
                            .append(lastLocation.getSpeed()).append(",")
                            .append(lastLocation.getAccuracy()).append("\n");
                    // Added to the caller's list, so that list must be mutable; filterSentences
                    // then sees it with the other sentences.
                    nmeaList.add(sb.toString());

                    List<String> nmeaFilter = NmeaSentenceUtil.filterSentences(nmeaList);
                    if (nmeaFilter.isEmpty()) {
                        WZULog.e("nmeaFilter is empty");
                        return;
                    }
                    WZLocation wzLoc = new WZLocation(lastLocation);

                    // The platform fix's coordinates are kept as source values before a GGA
                    // sentence may overwrite latitude and longitude.
                    wzLoc.setSourceLatitude(wzLoc.getLatitude());
                    wzLoc.setSourceLongitude(wzLoc.getLongitude());
                    wzLoc.setNmeaList(nmeaFilter);
                    if (DebugUtil.enabled && !nmeaFilter.isEmpty()) {
                        StringBuilder buil = new StringBuilder();
                        for (String nm : nmeaFilter) {
                            buil.append(nm);
                            // Each sentence is made to end with a newline, and the final character
                            // is cut off below so the collected text carries no trailing newline.
                            if (!nm.endsWith("\n")) {
                                buil.append("\n");
                            }
                        }
                        if(buil.length()>1) {
                            LogCollector.collect(4,buil.substring(0, buil.length() - 1));
                        }
                    }

                    List<String> nmeaSes = wzLoc.getNmeaList();
                    if (nmeaSes != null && !nmeaSes.isEmpty()) {
                        // Sentences are handled in list order, so a later GGA or RMC overwrites
                        // values set by an earlier one.
                        for (String single : nmeaSes) {
                            String[] splits = single.split(",");
                            // A sentence takes the GGA branch only with more than 7 comma fields
                            // and a non-empty field 7; anything else is tested as RMC.
                            if (splits.length > 7
                                    && (splits[0].contains(NmeaType.GGA.getSentence())) && !"".equals(splits[7])) {

                                // Field 1 goes to setGgaSentence, field 8 to setSolutionLabel,
                                // field 6 to setReferenceStation and posFlag, and field 7 to
                                // setStationId.
                                wzLoc.setGgaSentence(splits[1]);

                                String quality = splits[7];
                                String stationId = splits[6];
                                String latStr = splits[2];
                                String lngStr = splits[4];
                                String satelliteStr = splits[8];
                                // A non-integer field 6 throws, the outer catch posts
                                // EX_NMEAIMP_NMEAEPOC, and no location is delivered for this
                                // batch.
                                int posFlag = Integer.parseInt(splits[6]);

                                wzLoc.setSolutionLabel(satelliteStr);
                                wzLoc.setReferenceStation(stationId);
                                wzLoc.setStationId(quality);
                                // posFlag is taken from field 6 only when both coordinate fields
                                // are present; otherwise it is set to 0.
                                if (!TextUtils.isEmpty(latStr)
                                        && !TextUtils.isEmpty(lngStr)) {
                                    wzLoc.setPosFlag(posFlag);
                                    if (coordinateEnabled) {
                                        try {
                                            double lat = parseCoordinate(latStr);
                                            double lng = parseCoordinate(lngStr);
                                            // The S and W hemisphere markers in fields 3 and 5
                                            // turn the parsed degrees negative, so "3112.5000,S"
                                            // becomes -31.208333.
                                            wzLoc.setLatitude("S".equals(splits[3]) ? -lat : lat);
                                            wzLoc.setLongitude("W".equals(splits[5]) ? -lng : lng);
                                        } catch (Exception e) {
                                            WZULog.e(e);
                                        }
                                    }
                                } else {
                                    wzLoc.setPosFlag(0);
                                }

                                // The outer try covers sentences with fewer than 10 fields; a bad
                                // number is only logged, and sigmaEast keeps its previous value.
                                try {
                                    if (!TextUtils.isEmpty(splits[9])) {
                                        try {
                                            wzLoc.setSigmaEast(Double.parseDouble(splits[9]));
                                        } catch (Exception e) {
                                            WZULog.e(e);
                                        }
                                    }
                                } catch (Exception e) {
                                    WZULog.e(e);
                                }

                            } else if (splits[0].contains(NmeaType.RMC.getSentence())) {

                                // The RMC branch checks no field count, so a short RMC sentence
                                // throws into the outer catch and drops the batch; field 9 goes to
                                // setRmcSentence.
                                wzLoc.setRmcSentence(splits[9]);
                                if (!TextUtils.isEmpty(splits[7])) {
                                    try {
                                        // 节转换，JIMU模式为km/h，其它为m/s
                                        if (WZConfig.serviceMode == ModuleType.JIMU) {
                                            // Field 7 is multiplied by 1.852, so 10 gives 18.52 in
                                            // JIMU mode and 18.52 / 3.6 = 5.144 in other modes.
                                            wzLoc.setHorizontalAccuracy(Double.parseDouble(splits[7]) * 1.852);
                                        } else {
                                            wzLoc.setHorizontalAccuracy(Double.parseDouble(splits[7]) * 1.852 / 3.6);
                                        }
                                    } catch (Exception e) {
                                        WZULog.e(e);
                                    }
                                }

                                if (!TextUtils.isEmpty(splits[8])) {
                                    try {
                                        // Field 8 is already known to be non-empty here, so the
                                        // parsed value is used and a parse failure only logs.
                                        wzLoc.setSigmaNorth(TextUtils.isEmpty(splits[8]) ? 0
                                                : Double.parseDouble(splits[8]));
                                    } catch (Exception e) {
                                        WZULog.e(e);
                                    }
                                }
                            }
                        }
                    }
                    // The location is delivered whether or not any GGA or RMC sentence was found,
                    // carrying at least the platform fix and the filtered list.
                    algorithmManager.onLocation(algorithmId, wzLoc);
                }
            } catch (Exception e) {
                // Any exception in the batch is logged and reported as EX_NMEAIMP_NMEAEPOC, and
                // the batch is not delivered.
                WZULog.e(e);
                ParamEntry paramEnt = new ParamEntry();
                paramEnt.code = StatusCode.EX_NMEAIMP_NMEAEPOC.getCode();
                EventBus.getDefault().post(paramEnt);
            }
        }
    };

    // NMEA的度分格式(dddmm.mmmm)转换为度
    private static double parseCoordinate(String coordinate) {
        // Returns -1 for empty or unparseable input. Example: "3112.5000" gives up = 31 and down =
        // 12.5, so the result is 31 + 12.5 / 60 = 31.208333 degrees. The caller applies the
        // hemisphere field.
        double ret = -1;
        try {
            if (!TextUtils.isEmpty(coordinate)) {
                double value = Double.parseDouble(coordinate);
                // Casting to int drops the minute fraction, and the integer division by 100 leaves
                // the degrees; for "12130.0000" up is 121, down is 30.0, and the result is 121.5.
                int out = (int) value;
                int up = (int) (out / 100);
                double down = value - 100 * up;
                ret = up + down / 60.;
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
        return ret;
    }
}
