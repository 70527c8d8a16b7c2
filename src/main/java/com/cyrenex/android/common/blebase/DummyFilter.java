/*
 * doFilter is the identity, so a chain using it leaves every sample as measured.
 */
package com.cyrenex.android.common.blebase;

/**
 * Filter that passes each value through unchanged. It takes the Kalman-style settings of a real
 * filter so it can stand in for one; they are kept but not used.
 */
public class DummyFilter implements Filter {
	private double constantVoltage;
	private double measurementNoise;
	private double processNoise;

	public DummyFilter(double constantVoltage, double measurementNoise, double processNoise) {
		this.constantVoltage = constantVoltage;
		this.measurementNoise = measurementNoise;
		this.processNoise = processNoise;
	}

	@Override
	public double doFilter(double value) {
		// No state changes, so the order of calls has no effect.
		return value;
	}
}
