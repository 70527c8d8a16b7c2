/*
 * Process-wide singleton that relays event codes and text to at most one listener. setListener
 * replaces the previous listener, and dispatch silently does nothing while none is set.
 */
package com.qx.wz.stat;

public class EventHub {

    private EventHub() {

    }

    private static EventHub instance = null;

    private Listener listener;

    public static EventHub getInstance() {
        if (instance == null) {
            synchronized (EventHub.class) {
                if (instance == null) {
                    instance = new EventHub();
                }
            }
        }

        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void dispatch(int eventCode, String content) {
        if (this.listener != null) {
            listener.onEvent(eventCode, content);
        }
    }

    public interface Listener {
        void onEvent(int eventCode, String content);
    }
}
