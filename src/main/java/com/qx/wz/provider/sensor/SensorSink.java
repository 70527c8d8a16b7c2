/*
 * Type of the sink a SensorCollector requires at construction; it declares no methods.
 */
package com.qx.wz.provider.sensor;

public interface SensorSink {
}
