/*
 * Gathers constants for sensor data collection: single-bit masks for sensor kinds, sample-rate
 * values, index values, and a map from each mask to the matching Android Sensor type constant.
 * Each mask is a distinct bit, so masks can be OR-ed into one int and each key of sensorTypes
 * tested against it. The masks start at 1 << 1 = 2, so bit 0 is unused; for example, ACCEL | GYRO
 * = 2 | 16 = 18.
 */
package com.cyrenex.android.common.vo;

import android.hardware.Sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * 传感器数据采集常量类
 */
public class SensorConstants {
    /**
     * 加速传感器
     */
    public static final int SENSOR_TYPE_MASK_ACCEL = 1 << 1;
    /**
     * 磁场传感器
     */
    public static final int SENSOR_TYPE_MASK_MAGN = 1 << 2;
    /**
     * 压力传感器
     */
    public static final int SENSOR_TYPE_MASK_PRESS = 1 << 3;
    /**
     * 陀螺仪传感器
     */
    public static final int SENSOR_TYPE_MASK_GYRO = 1 << 4;
    /**
     * 温度传感器
     */
    public static final int SENSOR_TYPE_MASK_TEMP = 1 << 5;
    /**
     * 方位角传感器
     */
    public static final int SENSOR_TYPE_MASK_ORIEN = 1 << 6;

    /**
     * 传感器采集频率
     */
    public static final int SENSOR_RATE_1 = 1;
    public static final int SENSOR_RATE_5 = 5;
    public static final int SENSOR_RATE_10 = 10;
    public static final int SENSOR_RATE_25 = 25;
    public static final int SENSOR_RATE_50 = 50;
    public static final int SENSOR_RATE_100 = 100;

    /**
     * 需要采集的传感器类型和对应的系统类型
     */
        public static final Map<Integer, Integer> sensorTypes = new HashMap<Integer, Integer>();
        static {
            // The map is filled once, when the class loads, and is keyed by mask value; for
            // example, key 16 (1 << 4) gives Sensor.TYPE_GYROSCOPE.
            sensorTypes.put(SENSOR_TYPE_MASK_ACCEL, Sensor.TYPE_ACCELEROMETER);
            sensorTypes.put(SENSOR_TYPE_MASK_MAGN, Sensor.TYPE_MAGNETIC_FIELD);
            sensorTypes.put(SENSOR_TYPE_MASK_PRESS, Sensor.TYPE_PRESSURE);
            sensorTypes.put(SENSOR_TYPE_MASK_GYRO, Sensor.TYPE_GYROSCOPE);
            sensorTypes.put(SENSOR_TYPE_MASK_TEMP, Sensor.TYPE_AMBIENT_TEMPERATURE);
            sensorTypes.put(SENSOR_TYPE_MASK_ORIEN, Sensor.TYPE_ORIENTATION);
        }

    /**
     * 传感器序号
     */
    public static final int SENSOR_INDEX_ACCEL = 0;
    /**
     * The index values cover only the accelerometer, magnetic field and gyroscope sensors,
     * numbered 0 to 2, and are separate from the bit masks.
     */
    public static final int SENSOR_INDEX_MAGN = 1;
    public static final int SENSOR_INDEX_GYRO = 2;

}
