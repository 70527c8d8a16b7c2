/*
 * Process-wide settings kept in public static mutable fields, with defaults assigned once in the
 * static initializer. Any code may overwrite these fields, and nothing synchronizes the writes.
 */
package com.qx.wz.location.model;

import android.hardware.Sensor;

import java.util.HashMap;
import java.util.Map;

public final class WZConfig {
   public static final Map<Integer, Integer> sensorTypeByBit;
   public static boolean debugEnabled;
   public static ModuleType serviceMode;
   public static String primaryHost;
   public static String backupHost;
   public static int connectTimeoutMs;
   public static int readTimeoutMs;
   public static int diffQueryTime;
   public static boolean ignoreMissingSensors;
   public static boolean enabled;
   public static long lastUpdateTime;
   public static long lastSensorTime;

   static {
      // Keys are the powers of two from 2 to 128, each mapped to one Android Sensor type constant.
      // A lookup for any other key, such as 1 or 3, returns null.
      sensorTypeByBit = new HashMap();
      sensorTypeByBit.put(2, Sensor.TYPE_ACCELEROMETER);
      sensorTypeByBit.put(4, Sensor.TYPE_MAGNETIC_FIELD);
      sensorTypeByBit.put(8, Sensor.TYPE_PRESSURE);
      sensorTypeByBit.put(16, Sensor.TYPE_GYROSCOPE);
      sensorTypeByBit.put(32, Sensor.TYPE_AMBIENT_TEMPERATURE);
      sensorTypeByBit.put(64, Sensor.TYPE_ORIENTATION);
      sensorTypeByBit.put(128, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
      debugEnabled = false;
      serviceMode = ModuleType.COMMON;
      primaryHost = "api.provider.example";
      backupHost = "api.provider.example";
      // Defaults of 8000 ms, set independently of the 5000 ms that WZHttpUtil's constructor
      // assigns to its own fields.
      connectTimeoutMs = 8000;
      readTimeoutMs = 8000;
      diffQueryTime = 0;
      ignoreMissingSensors = false;
      enabled = true;
   }
}
