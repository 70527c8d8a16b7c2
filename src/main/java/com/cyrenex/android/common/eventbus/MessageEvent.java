/*
 * Immutable once built: every field is final, and the time is stamped in the constructor, not when
 * a subscriber reads the event.
 */
package com.cyrenex.android.common.eventbus;

/**
 * Event posted on PopEventBus: type 1 is a debug text line, type 11 a network flow record
 * (message "IN"/"OUT", extra the byte count as decimal text). Time is the creation time in ms.
 */
public class MessageEvent {
    private final int type;
    private final String message;
    private final String extra;
    private final long time;

    public MessageEvent(int type, String message) {
        // Leaves extra null, so a flow record built this way has no byte count to parse.
        this(type, message, null);
    }

    public MessageEvent(int type, String message, String extra) {
        this.type = type;
        this.message = message;
        this.extra = extra;
        this.time = System.currentTimeMillis();
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    public long getTime() {
        return time;
    }
}
