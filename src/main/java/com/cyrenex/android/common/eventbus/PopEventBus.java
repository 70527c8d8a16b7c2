/*
 * Provides one shared event bus that also carries debug text. debug joins a message and a stack
 * trace, posts the result as a type 1 MessageEvent, which DebugLogData records, and then passes it
 * to Ulog.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import com.cyrenex.android.common.util.Ulog;
import org.greenrobot.eventbus.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PopEventBus extends EventBus {

    private static volatile PopEventBus defaultInstance;

    private PopEventBus(){

    }

    /**
     * Double-checked locking on the volatile field; the bus is published only after registration
     * has finished.
     */
    public static PopEventBus getDefault(){
        if (defaultInstance == null){
            synchronized (PopEventBus.class){
                if (defaultInstance == null){
                    PopEventBus bus = new PopEventBus();
                    // Registering here on first creation, before the bus is shared, means every
                    // debug message posted on this bus reaches DebugLogData.
                    bus.register(DebugLogData.getDefault());
                    defaultInstance = bus;
                }
            }
        }
        return defaultInstance;
    }

    public static void debug(String message){
        debug(message, null);
    }

    public static void debug(Throwable e){
        debug(null, e);
    }

    public static void debug(String message, Throwable e){
        // debug("x", null) posts "x\n". With both arguments null the posted text is empty, and
        // DebugLogData ignores it.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(message)){
            builder.append(message);
            builder.append("\n");
        }
        if (e != null){
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            builder.append(sw.toString());
        }

        getDefault().post(new MessageEvent(1, builder.toString()));

        // Ulog gets the raw message, not the text with the stack trace, and the throwable goes
        // alongside it.
        if (e == null){
            Ulog.i(PopEventBus.class.getSimpleName(), message);
        } else {
            Ulog.e(PopEventBus.class.getSimpleName(), message, e);
        }
    }
}
