/*
 * Holds the fixed status codes and messages that the PDR manager reports; its statusToUser turns
 * each incoming code into a constant with fromCode and passes the code and message to every
 * listener.
 */
package com.qx.wz.pdr;

public enum WzPdrStatus {
 QXWZ_STATUS_PDR_STARTING(8000, "PDR开始启动"),
 QXWZ_STATUS_NO_GPS_PERMISSION(8001, "没有gps权限。请检查GPS是否打开。6.0+以上手机需要动态申请GPS权限。"),
 QXWZ_STATUS_NO_SENSOR_PERMISSION(8002, "没有sensor权限"),
 QXWZ_STATUS_NO_SD_WRITE_PERMISSION(8003, "没有sd卡写入权限"),
 QXWZ_STATUS_GET_GPS_LOCATION(8004, "得到gps定位"),
 QXWZ_STATUS_NO_GPS_LOCATION(8005, "gps没有定位"),
 QXWZ_STATUS_NO_SENSOR_ACCELEROMETER(8006, "没有加速度传感器,使用GPS定位"),
 QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD(8007, "没有磁力计传感器，使用GPS定位"),
 QXWZ_STATUS_NO_SENSOR_GYROSCOPE(8008, "没有陀螺仪传感器，使用GPS定位"),
 QXWZ_STATUS_PDR_STARTED_SUCCESS(8009, "PDR完成启动"),
 QXWZ_STATUS_PDR_STARTED_FAIL(8010, "PDR启动失败"),
 QXWZ_STATUS_PDR_CLOSE_SUCCESS(8011, "PDR关闭成功"),
 QXWZ_STATUS_PDR_CLOSE_FAIL(8012, "PDR关闭失败"),
 QXWZ_STATUS_SERVICE_REGISTER_FAILED(8013, "WZLocationService绑定失败。请确保在AndroidManifest.xml里面注册:<service android:name=\"com.qx.wz.sdk.control.WZLocationService\"/>"),
 QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE(1002, "APP KEY认证失败"),
 QXWZ_STATUS_APPKEY_IDENTIFY_SUCCESS(1003, "APP KEY验证成功"),
 QXWZ_STATUS_ILLEGAL_APP_KEY(1015, "非法APP KEY"),
 QXWZ_STATUS_NETWORK_UNAVAILABLE(1004, "网络不可用"),
 QXWZ_STATUS_SIGNATURE_LOAD_FAILED(1021, "加签库加载失败。请确保libqxsignature.so配置正确。具体请参考用户接入手册。"),
 QXWZ_STATUS_OPENAPI_SYSTEM_ERROR(2008, "服务端内部错误");

 /**
  * Fixed at construction; statusToUser may append ":" and a value to the message, but only in its
  * own copy.
  */
 private int code;
 private String message;

 private WzPdrStatus(int code, String message) {
  this.code = code;
  this.message = message;
 }

 /**
  * Scans values() in declaration order and returns the match, or null when no constant has the
  * code, e.g. 8010 gives PDR_STARTED_FAIL and 9999 gives null; all codes are distinct, so at most
  * one constant can match.
  */
 public static WzPdrStatus fromCode(int code) {
  WzPdrStatus[] statuses = values();
  int length = statuses.length;
  for (int index = 0; index < length; ++index) {
   WzPdrStatus status = statuses[index];
   if (code == status.code) {
    return status;
   }
  }
  return null;
 }

 public final int getCode() {
  return this.code;
 }

 public final String getMessage() {
  return this.message;
 }
}
