/*
 * Contract for feeding timestamped NMEA sentences, setting listener and timeout scale, and
 * stopping.
 */
package com.qx.wz.sdk.control.nmea2;

public interface NmeaReceiver {
    void setScale(float scale);

    void setListener(NmeaBatchListener listener);

    void onSentence(long curTimeMillis, String sentence);

    void stop();
}
