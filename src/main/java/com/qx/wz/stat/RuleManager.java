/*
 * Singleton that queues statistics messages for processing. Each tagged message is matched against
 * per-tag StatRule and MessageHandler maps, wrapped in a RuleMessage and posted to an Android
 * Handler, so the work happens on that handler's looper. The constructor also creates a
 * FilterBuffer and reports entry through EventHub.
 */
package com.qx.wz.stat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qx.wz.location.model.StatusCode;
import com.qx.wz.markers.first.MessageHandler;
import com.qx.wz.stat.listener.RuleListener;
import com.qx.wz.markers.second.StatRule;
import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleManager {

    static Context appContext = null;

    Map<String, StatRule> statRules;
    Map<String, MessageHandler> messageHandlers;
    List<String> activeTags;
    FilterBuffer buffer;
    RuleListener listener;
    Handler handler;

    /**
     * 是否允许对输入字符串做匹配处理
     */
    private boolean enabled = false;

    private static RuleManager instance = null;



    public static RuleManager getInstance(Context context) {

        // The application context is kept rather than the given one. Once any call has supplied a
        // context, later calls may pass null.
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        if (appContext == null) {
            WZULog.e("sConext is null, return");
            // No context has ever been supplied, so callers must accept null.
            return null;
        }

        if (instance == null) {
            synchronized (RuleManager.class) {
                if (instance == null) {
                    instance = new RuleManager();
                }
            }
        }

        return instance;
    }



    RuleManager() {

        statRules = new HashMap<>();

        messageHandlers = new HashMap<>();

        activeTags = Collections.synchronizedList(new ArrayList<String>());

        buffer = new FilterBuffer();
        // 统计组件入口处
        EventHub.getInstance().dispatch(StatusCode.ST_STATISTICS_ENTERED.getCode(),
                "StRuleManager构造方法");

        WZULog.d("");
    }

    public void setListener(RuleListener listener) {
        this.listener = listener;
    }



    /**
     *  对收到的串内容做预处理，内部逻辑是异步的
     *
     */
    public void postMessage(String tag, String message, long time, Object extra) {

        // While matching is disabled, every message is ignored.
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(message)) {
            return;
        }

        // 判断当前message是否有统计规则
        StatRule rule = statRules.get(tag);
        MessageHandler handler = messageHandlers.get(tag);
        // Both a rule and a handler must be registered for the tag, and the Handler field must be
        // set; otherwise the message is dropped. The local handler shadows the field, hence
        // this.handler.
        if (rule == null || handler == null || this.handler == null) {
            return;
        }

        RuleMessage ruleMessage = new RuleMessage();
        ruleMessage.extras = extra;
        ruleMessage.handler = handler;
        ruleMessage.tag = tag;
        ruleMessage.message = message;
        ruleMessage.rule = rule;
        ruleMessage.time = time;

        // Message.obtain reuses a pooled Message; only obj is set, so what stays 0.
        Message msg = Message.obtain();
        msg.obj = ruleMessage;
        // 放入处理队列
        this.handler.sendMessage(msg);

    }

    boolean busy = false;


    final class RuleMessage {
        String tag;
        String message;
        Object extras;
        StatRule rule;
        MessageHandler handler;
        long time;

        @Override
        public String toString() {
            // Lists every field of the message on one line.
            return "StRuleMessage{" +
                    "tag='" + tag + '\'' +
                    ", message='" + message + '\'' +
                    ", extras=" + extras +
                    ", rule=" + rule +
                    ", handler=" + handler +
                    ", time=" + time +
                    '}';
        }
    }


}
