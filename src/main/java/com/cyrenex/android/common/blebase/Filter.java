/*
 * DummyFilter implements it by returning each value unchanged.
 */
package com.cyrenex.android.common.blebase;

/**
 * Smooths a stream of values, one call per sample.
 */
public interface Filter {
	double doFilter(double value);
}
