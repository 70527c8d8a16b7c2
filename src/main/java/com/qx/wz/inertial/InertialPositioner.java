/*
 * Feeds GNSS fixes and phone sensor readings into the native inertial algorithm and reports device
 * details over HTTP. onStart looks up sensor names and flags missing ones. init reads rate,
 * interval and sensor-type options from the engine config and creates the NMEA formatter.
 * initLocation seeds the native algorithm when the first fix with a positive position flag
 * arrives, then initializes its sensors. processLocation timestamps each fix, takes position,
 * speed and course from its GGA and RMC sentences, and hands them to the algorithm. The flags
 * started, positionInitialized, sensorsInitialized and lastPositionValid decide which of these
 * steps run again.
 */
package com.qx.wz.inertial;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;

import com.qx.wz.algo_network.ResponseFormatter;
import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.location.model.BaseLocationEngine;
import com.qx.wz.location.model.EngineConfig;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.json.util.JsonUtil;
import com.qx.wz.sdk.core.TimeUtils;
import com.qx.wz.provider.sensor.SensorCollector;
import com.qx.wz.utils.log.WZULog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InertialPositioner extends BaseLocationEngine {

	/**
	 * Native algorithm created in the constructor; every seeding step and GPS update in this class
	 * goes through it.
	 */
	protected WZAlgorithmInertialNDK algorithm;
	protected Context context;
	/**
	 * Guards the location field, which deliverResult replaces.
	 */
	protected Object mLock = new Object();

	protected Object initLock = new Object();

	protected WZHttpUtil httpUtil;
	protected String deviceId;
	protected String deviceModel;
	protected String accelSensorName;
	protected String magneticSensorName;
	protected String gyroSensorName;
	protected String pressureSensorName;

	protected String nativeVersion;
	protected String softwareVersion;

	/**
	 * Samples per second passed to native sensor initialization; init replaces it from
	 * INERTIALRATE and falls back to 20 for non-positive values.
	 */
	protected int sampleRate = 20;

	/**
	 * Sensor mask passed to native sensor initialization; init replaces it from INERTIALSENSORTYPE
	 * and falls back to 22 for non-positive values.
	 */
	protected int sensorType = 22;

	protected int mode = 0;

	protected final int flagOn = 1;
	protected final int flagOff = 0;

	/**
	 * Copied from the engine config in init; when set, postRequest reports each formatted HTTP
	 * response with code 100001.
	 */
	protected boolean sendEnabled;

	protected NmeaFormatter nmeaFormatter;

	protected long timestamp;

	protected float[] accelValues = new float[3];

	protected float[] magneticValues = new float[3];

	protected float[] gyroValues = new float[3];

	protected float[] rotationValues = new float[3];

	/**
	 * Filled by readSensors from the shared SensorCollector values.
	 */
	protected SensorParams sensorSample = new SensorParams();

	/**
	 * Derived in init as 1000 / sampleRate scaled by INERTIALACCEL, for example 1000 / 20 = 50,
	 * and 50 times 1.5 gives 75.
	 */
	protected long intervalMs;

	// 最近一次收到的定位信息
	protected WZLocation location = new WZLocation("gps");
	/**
	 * Set once the native algorithm has a starting position; onStop clears it, so the first valid
	 * fix after a restart seeds the algorithm again.
	 */
	protected boolean positionInitialized;
	/**
	 * Set after native sensor initialization succeeds; onStop leaves it set, so a restart does not
	 * repeat that step.
	 */
	protected boolean sensorsInitialized;

	/**
	 * Whether the last parsed fix had a nonzero position flag; in TUJU mode a fix with one or two
	 * visible satellites is dropped while this is true.
	 */
	volatile boolean lastPositionValid;

	/**
	 * Cleared by getSensorName when the accelerometer, the gyroscope or, in mode 0, the
	 * magnetometer is missing.
	 */
	public boolean sensorAvailable = true;
	/**
	 * Holds the message for the last missing sensor found; getStatusMask compares against it.
	 */
	protected String sensorStatusMessage = "";

	protected String noAccelMessage = "没有加速度传感器，使用GPS定位";
	protected String noMagneticMessage = "没有磁力计传感器，使用GPS定位";
	protected String noGyroMessage = "没有陀螺仪传感器，使用GPS定位";

	final int sentenceTypeA = 10;
	final int sentenceTypeB = 11;

	/**
	 * Set on sendPayload's first call; this class never clears it, so a restart does not resend
	 * the device sentence.
	 */
	boolean statusReported = false;

	/**
	 * Sends one data string under key sn, with the device sentence as extra; the result is
	 * whatever doPost returns.
	 */
	final WZHttpUtil.Response sendPayload(String data) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sn", data);
		params.put("mn", "data");
		String extra = buildNmeaSentence();

		if (!statusReported) {
			// 仅首次上报设备信息
			notifyError(100000, extra);
			statusReported = true;
		}
		WZULog.d(extra);

		return doPost(params, extra);
	}

	/**
	 * Hook for the actual post; it returns null here, so sendPayload yields null unless a subclass
	 * overrides it.
	 */
	WZHttpUtil.Response doPost(Map<String, String> params, String extra) {
		return null;
	}

	/**
	 * Returns null without posting when apiName is empty or params is null; the formatted result is
	 * reported only when sendEnabled is set.
	 */
	final WZHttpUtil.Response postRequest(Map<String, String> params, String apiName, String extra) {
		if (TextUtils.isEmpty(apiName) || params == null) {
			return null;
		}

		// The caller's params go out as one JSON string under input, next to the device id and the
		// extra text.
		Map<String, String> data = new HashMap<String, String>();
		data.put("id", deviceId);
		data.put("input", JsonUtil.toJsonObject(params).toString());
		data.put("extra", extra);

		WZHttpUtil.Response response = this.httpUtil.doPost(apiName, data);
		String result = ResponseFormatter.formatResponse(response);
		if (sendEnabled) {
			notifyError(100001, result);
		}

		return response;
	}

	/**
	 * Builds the comma-separated device sentence: prefix and type value, local date as yyyyMMdd
	 * and time as HHmmss, then model, the four sensor names, software version, native library
	 * version and device id; a null field appears as the text null.
	 */
	String buildNmeaSentence() {
		String dateText = TimeUtils.formatTime("yyyyMMdd", System.currentTimeMillis());

		String timeText = TimeUtils.formatTime("HHmmss", System.currentTimeMillis());

		StringBuilder sb = new StringBuilder();
		sb.append("$GPSYS,1,").append(this.sentenceTypeA).append(",").append(dateText).append(",").append(timeText)
				.append(",").append(this.deviceModel).append(",").append(this.gyroSensorName).append(",")
				.append(this.accelSensorName).append(",")
				.append(this.magneticSensorName).append(",")
				.append(this.pressureSensorName).append(",")
				// 软件版本号
				.append(this.softwareVersion).append(",")
				// so版本号
				.append(this.nativeVersion).append(",")
				.append(this.deviceId);
		return sb.toString();
	}

	/**
	 * All steps share one catch, so if an early step throws, later fields such as algorithm or
	 * deviceId stay null and construction still succeeds.
	 */
	public InertialPositioner(final Context context, final int mode) {
		try {
			this.mode = mode;
			this.context = context;
			this.httpUtil = new WZHttpUtil(this.context);
			this.httpUtil.setHost(WZConfig.primaryHost);
			this.algorithm = new WZAlgorithmInertialNDK();

			try {
				// Spaces are stripped, so a model reported as "A B" is stored as "AB".
				this.deviceModel = Build.MODEL.replaceAll(" ", "");
			} catch (Exception e) {
				WZULog.e(e);
			}

			// 开发者id
			this.deviceId = WZHttpUtil.getApiName();
			this.nativeVersion = this.algorithm.getVersion();

			WZULog.d("native lib version:" + this.nativeVersion);
		} catch (Exception e) {
			WZULog.e(e);
		}
	}

	
	/**
	 * Maps the stored missing-sensor message to one bit: 2 for accelerometer, 4 for magnetometer,
	 * 8 for gyroscope. Only one message is kept, so at most one bit is set, and when several
	 * sensors are missing the bit is for the last one onStart checked.
	 */
	public int getStatusMask() {
		int status = 0;
		if (sensorStatusMessage.equals(noAccelMessage))
			status |= 2;
		if (sensorStatusMessage.equals(noMagneticMessage))
			status |= 4;
		if (sensorStatusMessage.equals(noGyroMessage))
			status |= 8;
		return status;
	}

	/**
	 * Returns the default sensor's name for the given type, or null when the device has none or
	 * the lookup throws.
	 */
	private String getSensorName(int type) {
		Sensor sensor = null;
		try {
			SensorManager sensorManager = (SensorManager) this.context.getSystemService("sensor");
			sensor = sensorManager.getDefaultSensor(type);
			WZULog.d("Getsensor type:" + type + " ret:" + sensor);
			// Missing sensors are reported only when WZConfig.ignoreMissingSensors is false. The
			// magnetometer counts only in mode 0, and a missing pressure sensor is never reported.
			if (sensor == null && !WZConfig.ignoreMissingSensors) {
				switch (type) {
				case Sensor.TYPE_ACCELEROMETER:
					this.sensorAvailable = false;
					this.sensorStatusMessage = this.noAccelMessage;
					notifyStatus(StatusCode.QXWZ_STATUS_NO_SENSOR_ACCELEROMETER, this.noAccelMessage);
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					if (this.mode == 0) {
						this.sensorAvailable = false;
						this.sensorStatusMessage = this.noMagneticMessage;
						notifyStatus(StatusCode.QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD, this.noMagneticMessage);
					}
					break;
				case Sensor.TYPE_GYROSCOPE:
					this.sensorAvailable = false;
					this.sensorStatusMessage = this.noGyroMessage;
					notifyStatus(StatusCode.QXWZ_STATUS_NO_SENSOR_GYROSCOPE, this.noGyroMessage);
					break;
				default:
					break;
				}
			}

			return sensor == null ? null : sensor.getName();
		} catch (Exception e) {
			WZULog.e(e);
		}

		return null;
	}

	/**
	 * Stops after super.init when the base class leaves initialized false. A wrongly typed extra
	 * throws a ClassCastException that the outer catch logs, leaving later settings such as
	 * sendEnabled and nmeaFormatter unset.
	 */
	@Override
	public void init(EngineConfig config) {
		try {
			super.init(config);
			if (!this.initialized) {
				return;
			}
			// 采样频率
			Object rateValue = config.getExtra("INERTIALRATE");
			if (rateValue != null) {
				this.sampleRate = ((Integer) rateValue).intValue();
				if (sampleRate <= 0) {
					this.sampleRate = 20;
				}
			}

			float accel = 0;


			Object accelValue = config.getExtra("INERTIALACCEL");
			if (accelValue != null) {
				accel = ((Float) accelValue).floatValue();
			}
			// A missing or non-positive scale factor counts as 1.0, so the interval is then
			// exactly 1000 / sampleRate.
			if (accel <= 0) {
				accel = 1.0f;
			}

			// Integer division: a rate of 3 gives 333 ms, and a rate above 1000 gives 0.
			this.intervalMs = 1000 / this.sampleRate;
			this.intervalMs = ((long) (this.intervalMs * accel));

			Object sensorTypeValue = config.getExtra("INERTIALSENSORTYPE");
			if (sensorTypeValue != null) {
				this.sensorType = ((Integer) sensorTypeValue).intValue();
				if (this.sensorType <= 0) {
					this.sensorType = 22;
				}
			}

			Object versionValue = config.getExtra("INERTIALSOFTVERVION");
			if (versionValue != null) {
				this.softwareVersion = ((String) versionValue);
			} else {
				// Default used when the config carries no software version.
				this.softwareVersion = "v1.1.1";
			}
			this.sendEnabled = config.enabled;
			// processLocation dereferences nmeaFormatter, so init must finish before fixes are
			// processed.
			this.nmeaFormatter = new NmeaFormatter();
			this.nmeaFormatter.setSessionId(this.deviceId);
		} catch (Exception e) {
			WZULog.e(e);
		}
	}

	/**
	 * Runs only for a non-null fix with a positive position flag, and only until
	 * positionInitialized is set. The native steps go in order: context from mode, then starting
	 * latitude, longitude and altitude, then sensor initialization.
	 */
	protected final void initLocation(WZLocation initialLocation) {
		if ((initialLocation != null) && (!this.positionInitialized) && (initialLocation.getPosFlag() > 0)) {
			this.positionInitialized = true;

			this.algorithm.setContext(this.mode);
			notifyStatus(StatusCode.NT_INIT_SENSORS, null);

			WZULog.d(initialLocation.getLatitude() + "," + initialLocation.getLongitude() + ","
					+ initialLocation.getAltitude());

			this.algorithm.initInitialPosition(initialLocation.getLatitude(), initialLocation.getLongitude(),
					initialLocation.getAltitude());
			notifyStatus(StatusCode.NT_INIT_INITIAL_POSITION, null);
			initSensors();
		}
	}

	/**
	 * Tries native sensor initialization up to three times, treating -1 as failure and sleeping
	 * one second after each failed try, so the caller can block for about three seconds.
	 */
	protected final void initSensors() {
		if (this.sensorsInitialized) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			int ret = this.algorithm.initSensors(this.sensorType, this.sampleRate);
			WZULog.d("mSensorsMaskInt:" + this.sensorType + "    mRatesMaskInt:" + this.sampleRate + " ret:" + ret);

			if (ret != -1) {
				this.sensorsInitialized = true;
				break;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				WZULog.e(e);
			}
		}
	}

	/**
	 * Reference pair for timestamps: when both are non-negative, processLocation adds the time
	 * elapsed since baseNanoTime to baseElapsedMs.
	 */
	protected long baseElapsedMs = -1;

	protected long baseNanoTime = -1;

	/**
	 * Ignored before onStart and for null fixes. Any value that no sentence or branch supplies is
	 * sent to the algorithm as zero.
	 */
	protected void processLocation(final WZLocation location) {
		if (!(started)) {
			return;
		}
		if (location != null) {
			// Timestamp source by priority: the configured update time in debug mode, then the
			// elapsed-time reference, then wall-clock time; for example baseElapsedMs 5000 with
			// 2,000,000,000 ns elapsed gives 5000 + 2000 = 7000.
			if (WZConfig.debugEnabled) {
				this.timestamp = (WZConfig.lastUpdateTime);
			} else if ((this.baseElapsedMs >= 0L) && (this.baseNanoTime >= 0L)) {
				long nanoTime = System.nanoTime();
				this.timestamp = (this.baseElapsedMs + (nanoTime - this.baseNanoTime) / 1000000L);
			} else {
				this.timestamp = System.currentTimeMillis();
			}

			// 卫星数
			int satellites = 0;
			// 纬度
			double posLat = 0.0;
			// 经度
			double posLng = 0.0;
			// 高度
			double altitude = 0.0;
			// 运行速度(m/s)
			double speed = 0.0;
			// 运行方向(角度)
			double course = 0.0;
			int filter = 0;
			// 定位状态
			int status = 0;
			
			boolean parseFlag = true;
			// In TUJU mode a fix reporting one or two visible satellites skips NMEA parsing and
			// uses its own latitude, longitude, altitude and flag. It is dropped entirely while
			// the previous parsed fix was valid, and this path leaves lastPositionValid unchanged.
			if (WZConfig.serviceMode == ModuleType.TUJU
					&& (location.getVisibleSatellites() == 2 || location.getVisibleSatellites() == 1)) {

				parseFlag = false;
				if (this.lastPositionValid) {
					return;
				}
				posLat = location.getLatitude();
				posLng = location.getLongitude();
				altitude = location.getAltitude();
				status = location.getPosFlag();
			} 

			// Every fix that gets this far is formatted and reported with code 10103 before any
			// parsing.
			String json = this.nmeaFormatter.formatLocation(this.timestamp, location);
			if (!TextUtils.isEmpty(json)) {
				notifyError(10103, json);
			}

			if (parseFlag) {
				List<String> nmeaList = location.getNmeaList();
				String nmea;
				if (nmeaList != null) {
					int size = nmeaList.size();
					for (int i = 0; i < size; i++) {
						nmea = nmeaList.get(i);
						// GGA fields 7, 2, 4 and 9 are satellites, latitude, longitude and
						// altitude; an S in field 3 or a W in field 5 makes its coordinate
						// negative. If the sentence is short, the exception stops parsing and
						// earlier values are kept. A later GGA overwrites an earlier one.
						if (nmea.contains("GGA")) {
							String[] split = nmea.split(",");
							try {
								String satellitesText = split[7];
								if(!TextUtils.isEmpty(satellitesText)){
									satellites = Integer.parseInt(satellitesText);
								}
								// 以度为单位的纬度 ddmm.mmmmm、以度为单位的经度 ddmm.mmmmm
								String latitude = split[2];
								posLat = parseCoordinate(latitude);
								if ("S".equals(split[3])) {
									posLat = -posLat;
								}

								String longitude = split[4];
								posLng = parseCoordinate(longitude);
								if ("W".equals(split[5])) {
									posLng = -posLng;
								}
								
								//高程
								if(!TextUtils.isEmpty(split[9])) {
									altitude = Double.parseDouble(split[9]);
								}
							} catch (Exception e) {
								WZULog.e(e);
							}
						} else if (nmea.contains("RMC")) {
							String[] split = nmea.split(",");
							try {
								// 以节为单位的地面速率
								String speedKnots = split[7];
								if (!TextUtils.isEmpty(speedKnots)) {
									// Knots to metres per second: times 1.852 gives km/h, then
									// divided by 3.6; 10 knots gives about 5.14 m/s.
									speed = Double.parseDouble(speedKnots) * 1.852 / 3.6;
								}
								//真北为参考基准的地面航向
								String courseText = split[8];
								if (!TextUtils.isEmpty(courseText)) {
									course = Double.parseDouble(courseText);
								}
							} catch (Exception e) {
								WZULog.e(e);
							}
						}
					}
				}
				// Filter and position flag come from the fix object, not the sentences; a nonzero
				// flag marks the fix valid for the TUJU check above.
				filter = location.getFilter();
				
				status = location.getPosFlag();
				if (status != 0) {
					this.lastPositionValid = true;
				} else {
					this.lastPositionValid = false;
				}
			}

			WZULog.d2("return 8>>>>>>>>>00setgps " + this.timestamp + "," + posLat + "," + posLng + "," + status);

			// Fix time and accuracy come from the fix object; the timestamp comes from the steps
			// above.
			this.algorithm.setGpsParams(satellites, status, posLat, posLng, altitude, speed, course, location.getTime(),
					this.timestamp, location.getAccuracy(), filter);
		}
	}

	// NMEA 格式 (d)ddmm.mmmmm 转换为以度为单位的数值，空串返回 -1
	private static double parseCoordinate(String data) {
		double result = -1.0;
		if (!TextUtils.isEmpty(data)) {
			// Degrees are the integer digits above the last two, and minutes are the rest divided
			// by 60: 3112.5 gives 31 + 12.5 / 60 = 31.2083. Non-numeric text throws
			// NumberFormatException, which processLocation catches.
			double cor = Double.parseDouble(data);
			int d = (int) cor;
			double f = (int) (cor / 100.0);
			double coord = d / 100 + (cor - f * 100) / 60.0;
			return coord;
		} else {
			return result;
		}
	}

	/**
	 * Clears only the run flags; the native algorithm, sensor names and sensorsInitialized keep
	 * their values.
	 */
	@Override
	protected void onStop() {
		WZULog.d("set started to false");
		this.started = false;
		this.positionInitialized = false;
		this.lastPositionValid = false;
	}

	/**
	 * A second start is ignored, so sensor lookups and missing-sensor statuses happen once per
	 * start. A missing sensor leaves its name null in the device sentence.
	 */
	@Override
	protected void onStart() {
		WZULog.d("");
		if (this.started) {
			WZULog.d("already started");
			return;
		}
		this.gyroSensorName = getSensorName(Sensor.TYPE_GYROSCOPE);

		this.accelSensorName = getSensorName(Sensor.TYPE_ACCELEROMETER);

		this.magneticSensorName = getSensorName(Sensor.TYPE_MAGNETIC_FIELD);

		this.pressureSensorName = getSensorName(Sensor.TYPE_PRESSURE);
		this.started = true;
		WZULog.d("set started to true");
	}

	@Override
	public void run() {
	}

	/**
	 * Replaces the latest fix under mLock; this class only stores it.
	 */
	@Override
	public void deliverResult(WZLocation location) {
		synchronized (this.mLock) {
			this.location = location;
		}
	}

	String extraInfo = "";
	int counter = 0;

	/**
	 * Copies the latest static SensorCollector readings into sensorSample, recreating it if it is
	 * null.
	 */
	protected final void readSensors() {
		if (this.sensorSample == null) {
			this.sensorSample = new SensorParams();
		}
		this.sensorSample.setAcceX(SensorCollector.accelX);
		this.sensorSample.setAcceY(SensorCollector.accelY);
		this.sensorSample.setAcceZ(SensorCollector.accelZ);

		this.sensorSample.setMagnX(SensorCollector.magX);
		this.sensorSample.setMagnY(SensorCollector.magY);
		this.sensorSample.setMagnZ(SensorCollector.magZ);

		this.sensorSample.setGyroX(SensorCollector.gyroX);
		this.sensorSample.setGyroY(SensorCollector.gyroY);
		this.sensorSample.setGyroZ(SensorCollector.gyroZ);

		this.sensorSample.setOrientationW(SensorCollector.auxX);
	}
}
