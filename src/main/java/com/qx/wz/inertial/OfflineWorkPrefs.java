/*
 * Stores an encrypted gpsys value and an offline work time in SharedPreferences, and decides from
 * them whether offline start is allowed. The constructor sets a static preferences handle that
 * every static method uses. Constructing an instance must therefore come first, and each new
 * instance replaces the handle for all callers.
 */
package com.qx.wz.inertial;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qx.wz.utils.AesCrypto;
import com.qx.wz.utils.log.WZULog;

/**
 * 離線啓動
 *
 */
public final class OfflineWorkPrefs {

    // key
    private static final String KEY_OFFLINE_WORK_TIME = "offline_work_time";
    private static final String KEY_GPSYS_VALUE = "gpsys_value";


    private static SharedPreferences prefs;

    public OfflineWorkPrefs(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    // 是否可以離線啓動
    public static boolean canWorkOffline() {
        boolean can;
        // The check is made on the stored encrypted text, so any non-empty saved value counts.
        String gpsys = prefs.getString(KEY_GPSYS_VALUE, null);
        if (TextUtils.isEmpty(gpsys)) {
            can = false;
        } else {
            long time = prefs.getLong(KEY_OFFLINE_WORK_TIME, 0);
            // Both conditions must hold: a stored gpsys value and a saved time above 0.
            can = time > 0;
        }

        if (!can)
            WZULog.d("canOffLineWork:" + can);

        return can;
    }

    /**
     * 保存加密後的 gpsys 值, 並把離線時間設爲 86400
     */
    public static void saveGpsysValue(String value) {
        SharedPreferences.Editor edit = prefs.edit();
         // Both values go into one editor; commit writes them synchronously, and its boolean
         // result is ignored.
         edit.putLong(KEY_OFFLINE_WORK_TIME, 86400L);
        edit.putString(KEY_GPSYS_VALUE, AesCrypto.encrypt(value));
        edit.commit();
    }

    /**
     * 保存離線啓動時間
     */
    public static void saveOfflineWorkTime(long savedTime) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_OFFLINE_WORK_TIME, savedTime);
        edit.commit();
    }

    public static long getOfflineWorkTime() {
        return prefs.getLong(KEY_OFFLINE_WORK_TIME, 0);
    }

    public static String getGpsysValue() {
        return AesCrypto.decrypt(prefs.getString(KEY_GPSYS_VALUE, ""));
    }
}
