/*
 * Mutable holder with public fields and no checks; both start at 0.
 */
package com.cyrenex.android.common.blebase;

/**
 * One RSSI sample of a device: the value in dBm and the time it was taken in ms.
 */
public class RssiData {
	public double rssi;
	public long time;
}
