package com.qx.wz.provider;

import android.content.Context;

/**
 * 本接口旨在定义一个Provider的行为
 *
 * @param <TYPE> 此Provider负责哪一类请求
 * @param <DATA> 数据类型
 */
public interface Provider<TYPE, DATA> {

    /**
     * TYPE and DATA appear in no method signature; they only label the provider.
     */
    boolean isReady();

    /**
     *
     * @param context 上下文
     * @param message 消息
     */
    boolean start(Context context, Object message, Object... params);

    /**
     * 提供一次数据给provider
     */
    void update(Object message);


    void setPaused(boolean paused);

}
