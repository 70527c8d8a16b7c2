package com.qx.wz.markers.second;

/**
 * 标记接口，无成员
 */
public interface StatRule {
}
