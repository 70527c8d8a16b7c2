/*
 * Provides the shared lifecycle for location engines: init stores the config and creates the
 * listener list, start registers a listener and calls the subclass's onStart, stop removes
 * listeners and calls onStop once none remain, and destroy resets everything. Subclasses send data
 * out through notifyResult and notifyStatus, which reach every registered listener while holding
 * the list's lock. The initialized flag guards each entry point, so init must come first; calls
 * made before it only report a status code. Exceptions inside start, stop, destroy and notifyError
 * are caught and dropped.
 */
package com.qx.wz.location.model;

import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位引擎基类。
 */
public abstract class BaseLocationEngine  implements LocationEngine, Runnable {
    //是否已经启动，注意，需先检查初始化再检查启动
    protected volatile boolean started = false;
    /**
     * Created anew by each successful init and used as its own lock; it is null until then, which
     * notifyError checks for.
     */
    protected List<EngineListener> listeners;
    protected EngineConfig config;
    //是否已经初始化
    protected volatile boolean initialized;
    /**
     * Copied from config.interval; stays -1 until a valid init.
     */
    protected int interval = -1;

    /**
     *  默认实现。
     *
     * @param config
     */
    @Override
    public void init(EngineConfig config) {
        // An invalid config leaves the engine uninitialized and sends no callback; for example, an
        // interval of -1 returns here.
        if (config == null|| config.context == null || config.interval < 0){
            return;
        }

        WZULog.d("");
        this.initialized = true;
        this.config      = config;
        // A second init replaces the list, which drops listeners registered before it.
        listeners        = new ArrayList<>();
        interval         = config.interval;
    }

    /**
     * 启动引擎。<br>
     * 往引擎注册listener,未启动时调用onStart。
     *
     * @param engineListener 用户注册定位结果回调
     */
    @Override
    public final void start(EngineListener engineListener) {
        try {
            if (!initialized) {
                if (engineListener != null)
                {
                    // The caller is not registered yet, so it is told directly; the list may still
                    // be null at this point.
                    engineListener.onError(StatusCode.STOPNOINIT.getCode(), "no init");
                    WZULog.d("not init");
                }
                return;
            }

            // 检查通过
            synchronized (listeners) {
                if(engineListener != null) {
                    // The listener is registered before the started check, so a repeat start
                    // still adds the caller, and every listener receives STARTALREADSTART.
                    listeners.add(engineListener);
                }
            }

            if (started) {
                notifyStatus(StatusCode.STARTALREADSTART, null);
                WZULog.d("already started");
                return;
            }
            onStart();
        } catch (Exception e) {
        }
    }

    /**
     * 停止引擎。
     *
     * @param engineListener 如果为空，注销该engine的所有用户，并终止定位模块
     */
    @Override
    public final void stop(EngineListener engineListener) {
        try {
            if (!initialized) {
                notifyStatus(StatusCode.STOPNOINIT, null);
            } else {
                if (engineListener == null) {//外部停止传null
                    synchronized (listeners) {
                        listeners.clear();//删除所有用户监听回调
                    }
                    WZULog.d("really stop");
                    onStop();
                    return;
                }

                // Removing a listener that was never registered still stops the engine if the list
                // ends up empty, and onStop runs while the lock is held.
                synchronized (listeners) {
                    listeners.remove(engineListener);
                    if (listeners.size() == 0) {
                        onStop();
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * 停止子类需要实现
     */
    protected abstract void onStop();

    protected abstract void onStart();

    /**
     * 释放当前的定位资源。注意，子类需要考虑是否还需要进一步释放子类的资源
     *
     */
    @Override
    public final void destroy() {
        try {
            if (!initialized) {
                notifyStatus(StatusCode.DESTORYNOINIT, null);
                return;
            }

            if (started) {
                WZULog.d("started is true, call stop");
                // 避免没有执行stop
                stop(null);
            }

            WZULog.d("set started to false");
            started      = false;
            initialized  = false;
            config       = null;
            // The list is emptied but kept, so later notify calls find no listeners rather than a
            // null list.
            listeners.clear();
        } catch(Exception e) {
        }
    }

    /**
     * Engine通过该方法，向用户回调结果。
     *
     * @param location
     */
    protected final void notifyResult(WZLocation location) {
        if(!initialized) {
            // Before the first init the list is null, so this status reaches no one.
            notifyStatus(StatusCode.RESULTNOTINIT, "init should before result");
            return;
        }

        synchronized (listeners) {
            // Callbacks run while holding the list lock, over a copy, so onResult may call start
            // or stop.
            for(EngineListener listener : new ArrayList<>(listeners)) {
                if (listener != null) {
                    listener.onResult(location);
                }
            }
        }
    }

    /**
     * Engine可以通过该方法，向用户回调状态码。
     *
     * @param code 状态码
     * @param errMsg 错误信息
     */
    protected final void notifyStatus(StatusCode code, String errMsg) {
        notifyError(code.getCode(), errMsg);
    }

    protected final void notifyError(int errorCode, String errMsg) {
        try {
            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                // Walks the live list by index, unlike notifyResult, which walks a copy.
                for (int i = 0; i < listeners.size(); i++) {
                    EngineListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onError(errorCode, errMsg);
                    }
                }
            }
        } catch(Exception e) {
        }
    }
}
