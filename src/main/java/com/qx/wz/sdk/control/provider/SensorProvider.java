/*
 * Keeps one SensorCollector open per sensor bit requested by any registered SensorSink, shared
 * across sinks, until no sink remains. start records the sink under its mask. Unless paused, it
 * then opens a collector for each code in WZConfig.sensorTypeByBit that lies within that mask and
 * is not yet cached. update drops every registration of a sink and closes all collectors once none
 * are left; a null config closes them at once.
 */
package com.qx.wz.sdk.control.provider;

import android.content.Context;

import com.qx.wz.provider.Provider;
import com.qx.wz.provider.sensor.SensorCollector;
import com.qx.wz.provider.sensor.SensorSink;
import com.qx.wz.location.model.WZConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//负责从Sensor设备采集数据的逻辑都是在SensorCollector里
public final class SensorProvider implements Provider<Integer, Object> {

    //按传感器掩码登记的回调
    private Map<Integer, SensorSink> listeners;
    //用于缓存已打开的Sensor
    private Map<Integer, SensorCollector> cache;
    private boolean started;
    private boolean paused;

    public SensorProvider() {
        listeners = Collections.synchronizedMap(new HashMap<Integer, SensorSink>());
        cache = Collections.synchronizedMap(new HashMap<Integer, SensorCollector>());
    }

    @Override
    public boolean start(Context context, Object cfg, Object... exts) {

        if (context == null || cfg == null) {
            return false;
        }
        if (!(cfg instanceof SensorSink)) {
            return false;
        }
        if (exts == null || exts.length == 0) {
            return false;
        }
        int mask = 0;
        // A mask of zero or below is rejected before anything is recorded.
        if ((mask = (Integer) (exts[0])) <= 0) {
            return false;
        }
        started = true;//允许收发SensorData
        SensorSink sink = (SensorSink) cfg;
        // One sink per mask: registering another sink with the same mask replaces the first.
        listeners.put(mask, sink);
        if (paused) {
            return true;
        }

        Map<Integer, Integer> sensorTypeByBit = WZConfig.sensorTypeByBit;
        Set<Integer> codes = sensorTypeByBit.keySet();
        for (Integer obj : codes) {
            int code = obj;
            // Takes keys whose bits all lie in the mask, e.g. mask 0b101 selects 0b1 and 0b100 but
            // not 0b10.
            if ((code & mask) != code) {
                continue;
            }
            SensorCollector collector = cache.get(code);
            if (collector == null) {
                // Collectors are given nullSink, not the registered sink.
                collector = new SensorCollector(code, sensorTypeByBit.get(code), nullSink, context);
                collector.start();
                cache.put(code, collector);
            }
        }
        return true;
    }

    /**
     * Declares no overrides, so it has only what SensorSink itself defines.
     */
    SensorSink nullSink = new SensorSink() {
    };

    @Override
    public void update(Object cfg) {
        if (cfg == null) {
            release();
            return;
        }
        if (!(cfg instanceof SensorSink)) {
            return;
        }
        SensorSink sink = (SensorSink) cfg;
        Iterator<Integer> it = listeners.keySet().iterator();
        while (it.hasNext()) {
            int code = it.next();
            SensorSink cur = listeners.get(code);
            // Matched by identity, so a sink registered under several masks loses all of them.
            if (cur == sink) {
                it.remove();
            }
        }
        if (listeners.size() == 0) {
            //把多余的Sensor释放掉
            release();
        }
    }

    private void release() {
        started = false;
        listeners.clear();
        // Every collector is stopped and removed from the cache, so the next start opens fresh
        // ones.
        Iterator<Integer> iterator = cache.keySet().iterator();
        while (iterator.hasNext()) {
            int code = iterator.next();
            SensorCollector collector = cache.get(code);
            if (collector != null) {
                collector.stop();
            }
            iterator.remove();
        }
    }

    @Override
    public boolean isReady() {
        return started;
    }


    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
