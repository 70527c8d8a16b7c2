/*
 * Holds one WZLocation reference in a public, mutable, unsynchronized field.
 */
package com.qx.wz.sdk.holder;

import com.qx.wz.location.model.WZLocation;

public final class LocationHolder {
    public WZLocation location;
}
