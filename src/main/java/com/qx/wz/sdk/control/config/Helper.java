/*
 * Declares an empty final class with no fields or methods.
 */
package com.qx.wz.sdk.control.config;

public final class Helper {}
