package com.qx.wz.location.model;

/**
 * Marks a location source; WZAlgorithmInertialNDK is one, kept by LocationListenerHolder.
 */
public interface SourceMarker {
}
