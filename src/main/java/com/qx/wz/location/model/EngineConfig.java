/*
 * Holds one engine's settings: the Android context, a polling interval, an enabled flag and a
 * string-keyed map of extra values.
 */
package com.qx.wz.location.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * #引擎配置支持的类。<br>
 * <p>注：
 * <ul>
 *     <li>为了避免出错，建议每一组用户新建一个对象。timeoutMillis、level、count以及mode都已弃用。</li>
 * </ul>
 *     <br>
 *
 */
public final  class EngineConfig {
    public Context context;

    //单位秒
    public int interval = 5;

    public boolean enabled;

    /**
     * Hashtable is synchronized and rejects null keys and values, which putExtra filters out
     * beforehand.
     */
    private Map<String, Object> extras = new Hashtable<>();

    @Deprecated
    public long timeoutMillis = 200L;
    @Deprecated
    public int level = 0;
    @Deprecated
    public int count = 0;
    @Deprecated
    public int mode = 0;

    /**
     * 从extras中取出key对应的值。
     * @param key
     * @return
     */
    public final Object getExtra(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Returns null both for a key that is absent and for an empty key.
        return extras.get(key);
    }

    /**
     * 添加额外配置信息，key为空或value为null时忽略。
     * @param key
     * @param value
     */
    public final void putExtra(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }

        extras.put(key, value);
    }
}
