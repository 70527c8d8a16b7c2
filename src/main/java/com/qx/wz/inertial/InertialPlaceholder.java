package com.qx.wz.inertial;

/**
 * Declares no fields or methods, so it holds no state.
 */
public final class InertialPlaceholder {

}
