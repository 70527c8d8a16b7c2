/*
 * Holds its one fix in a public field, set after construction.
 */
package com.qx.wz.sdk.event;

import com.qx.wz.location.model.WZLocation;

/**
 * Event-bus message carrying one fix to the vehicle strategy in TUJU mode.
 */
public final class TujuEvent {
    public WZLocation location;
}
