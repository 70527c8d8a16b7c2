/*
 * getValue gives the int for each type: outdoor 0, indoor 1.
 */
package com.cyrenex.android.common.util;

/**
 * Location type: outdoor or indoor, carried as its int value.
 */
public enum LocationEnum {

    LOCATION_OUTDOOR(0),

    LOCATION_INDOOR(1);

    private final int value;

    LocationEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
