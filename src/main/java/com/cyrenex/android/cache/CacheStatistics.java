/*
 * Only the reporting calls are declared; the units of cost and size are left to each
 * implementation.
 */
package com.cyrenex.android.cache;

/**
 * Receives cache performance figures: read cost, write cost and size, and hit or miss per lookup.
 */
public interface CacheStatistics {
    void readPerformace(long cost);

    void writePerformace(long cost, long size);

    void hitProportion(boolean hit);
}
