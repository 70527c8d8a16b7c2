/*
 * Algorithm types whose values, apart from USER at 0, are distinct bit flags, so they can be OR'ed
 * into masks.
 */
package com.qx.wz.sdk.control;

/**
 * Location Provider type.
 */
public enum ProviderType {
    USER(0),     //type:0
    NMEA(1),
    DIFFLITE(2),
    DIFF(4),//D-GNSS 差分
    PDR(8), //P-DR
    VDR(16),
    DRIFT(32),//漂流算法
    MAPMATCH(64);//地图匹配算法

    private final int value;

    private ProviderType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
