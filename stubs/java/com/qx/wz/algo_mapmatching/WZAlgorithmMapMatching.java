package com.qx.wz.algo_mapmatching;

import com.qx.wz.location.model.BaseLocationEngine;
import com.qx.wz.location.model.WZLocation;

/**
 * Stand-in for the vendor's map-matching engine, the class the built-in config names and
 * MapMatchStrategy loads by name. No road map here: a pass-through engine that hands each fix on
 * unchanged while started. On the test and example class path only; its config extras are ignored.
 */
public class WZAlgorithmMapMatching extends BaseLocationEngine {

    public WZAlgorithmMapMatching() {
    }

    @Override
    protected void onStart() {
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
    }

    @Override
    public void run() {
    }

    @Override
    public void deliverResult(WZLocation location) {
        if (!started) {
            return;
        }
        notifyResult(location);
    }
}
