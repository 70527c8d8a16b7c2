/*
 * Callback that receives each batch of NMEA sentences as one list.
 */
package com.qx.wz.sdk.control.nmea2;

import java.util.List;

public interface NmeaBatchListener {

    void onBatch(List<String> sentences);
}
