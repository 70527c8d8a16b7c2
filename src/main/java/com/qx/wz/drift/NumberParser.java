/*
 * Parses numeric text against a fallback value, logging any parse failure through WZULog instead
 * of throwing. Empty or null text yields the default, except in parseDouble, which returns 0
 * whatever default is passed.
 */
package com.qx.wz.drift;

import android.text.TextUtils;

import com.qx.wz.utils.log.WZULog;

public final class NumberParser {

    public static double parseDouble(final String doubleString, double defaultValue) {
        if (TextUtils.isEmpty(doubleString)) {
            return 0;
        }
        try {
            defaultValue = Double.parseDouble(doubleString);
        } catch (Exception e) {
            WZULog.e(e);
        }
        return defaultValue;
    }

    public static int parseInt(final String intString, int defaultValue) {
        if (TextUtils.isEmpty(intString)) {
            return defaultValue;
        }
        try {
            // Integers go through float parsing and truncation toward zero, so "12.7" gives 12 and
            // "-0.9" gives 0, while text like "abc" keeps the default.
            defaultValue = (int) Float.parseFloat(intString);
        } catch (Exception e) {
            WZULog.e(e);
        }
        return defaultValue;
    }

    public static float parseFloat(final String floatString, float defaultValue) {
        if (TextUtils.isEmpty(floatString)) {
            return defaultValue;
        }
        try {
            defaultValue = Float.parseFloat(floatString);
        } catch (Exception e) {
            WZULog.e(e);
        }
        return defaultValue;
    }
}
