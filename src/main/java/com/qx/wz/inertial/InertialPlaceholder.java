package com.qx.wz.inertial;

/**
 * Return type of WZAlgorithmInertialNDK.getDefaultInstance(), which always returns null.
 */
public final class InertialPlaceholder {

}
