package com.qx.wz.location.model;

import java.util.HashMap;
import java.util.Map;

public final class WZConfig {
   public static final Map<Integer, Integer> codeMap;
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
      codeMap = new HashMap();
      codeMap.put(2, 1);
      codeMap.put(4, 2);
      codeMap.put(8, 6);
      codeMap.put(16, 4);
      codeMap.put(32, 13);
      codeMap.put(64, 3);
      codeMap.put(128, 14);
      debugEnabled = false;
      serviceMode = ModuleType.COMMON;
      primaryHost = "api.provider.example";
      backupHost = "api.provider.example";
      connectTimeoutMs = 8000;
      readTimeoutMs = 8000;
      diffQueryTime = 0;
      ignoreMissingSensors = false;
      enabled = true;
   }
}
