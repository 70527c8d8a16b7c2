/*
 * Lifecycle contract the manager drives: create, then start and pause, with fixes entering through
 * pushLocation and isStarted reporting whether the strategy is running.
 */
package com.qx.wz.sdk.control.nmea;

import android.content.Context;

import com.qx.wz.location.model.WZLocation;
import com.qx.wz.sdk.control.WZAlgorithManager;

public interface PositionStrategy {

    void create(WZAlgorithManager manager, Context context, int clientId);

    void start();

    void pause();

    void destroy();

    void pushLocation(WZLocation location);

    boolean isStarted();

}
