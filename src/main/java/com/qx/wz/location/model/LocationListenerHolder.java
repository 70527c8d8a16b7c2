/*
 * Process-wide holder for one SourceMarker listener, created lazily with double-checked locking.
 * The volatile instance field makes the fully built holder visible to other threads. setListener
 * replaces any earlier listener without locking.
 */
package com.qx.wz.location.model;

public class LocationListenerHolder {
    private static volatile LocationListenerHolder instance = null;
    private SourceMarker listener;

    private LocationListenerHolder() {
    }

    public static LocationListenerHolder getInstance() {
        if (instance == null) {
            synchronized (LocationListenerHolder.class) {
                if (instance == null) {
                    instance = new LocationListenerHolder();
                }
            }
        }
        return instance;

    }

    public void setListener(SourceMarker l) {
        this.listener = l;
    }


}
