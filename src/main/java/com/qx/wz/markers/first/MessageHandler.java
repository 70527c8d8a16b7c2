package com.qx.wz.markers.first;

/**
 * 标记接口，无成员
 */
public interface MessageHandler {
}
