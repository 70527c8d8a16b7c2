/*
 * IN and OUT match the direction text that flow events carry.
 */
package com.qx.wz.dataservice.common;

/**
 * Categories of stored network flow; IN and OUT are the directions NetworkFlowStat reports.
 */
public enum NetworkFlowType {
    IN_NTRIP,
    OUT_NTRIP,
    IN,
    OUT
}
