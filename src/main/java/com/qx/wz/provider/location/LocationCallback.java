/*
 * Receives the fixes and raw NMEA sentences that GpsLocator forwards.
 */
package com.qx.wz.provider.location;

import android.location.Location;

public interface LocationCallback {

    /**
     * 定位回调
     */
    void onLocation(Location location);


    /**
     * 原始的NMEA数据回调
     */
    void onNmea(long timestamp, String nmea);

}
