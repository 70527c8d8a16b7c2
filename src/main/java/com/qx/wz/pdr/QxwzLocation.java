/*
 * Value object for one positioning result: coordinates, timestamp, step count, step distance and
 * speed, flag, altitude, speed, bearing, accuracy and provider. Both constructors are protected,
 * so only this package or subclasses can create one, and with no setters its fields stay as built.
 */
package com.qx.wz.pdr;

public class QxwzLocation {

	private double latitude;

	private double longitude;

	// 时间戳
	private long timeStamp;

	private int step;

	private double stepDistance;

	private double stepSpeed;

	private int postFlag;
	
	private double mAltitude = 0; // 高度

    private float mSpeed = 0; // 速度

    private float mBearing = 0; // 航向

    private float mAccuracy = 0; // 水平精度

    private String mProvider; // 位置提供者

	protected QxwzLocation() {
		
	}

	/**
	 * Arguments are stored as given, with no checks; the no-argument constructor leaves every
	 * number at zero and the provider null.
	 */
	protected QxwzLocation(double lat, double lng, long timestamp, int step, double stepDistance, double stepSpeed,
			int postFlag, double altitude, float speed, float bearing, float accuracy, String privider) {
		this.latitude = lat;
		this.longitude = lng;
		this.timeStamp = timestamp;
		this.step = step;
		this.stepDistance = stepDistance;
		this.stepSpeed = stepSpeed;
		this.postFlag = postFlag;
		this.mAltitude = altitude;
		this.mSpeed = speed;
		this.mBearing = bearing;
		this.mAccuracy = accuracy;
		this.mProvider = privider;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getStep() {
		return step;
	}

	public double getStepDistance() {
		return stepDistance;
	}

	public double getStepSpeed() {
		return stepSpeed;
	}

	public int getPostFlag() {
		return postFlag;
	}

	public double getmAltitude() {
		return mAltitude;
	}

	public float getmSpeed() {
		return mSpeed;
	}

	public float getmBearing() {
		return mBearing;
	}

	public float getmAccuracy() {
		return mAccuracy;
	}

	public String getmProvider() {
		return mProvider;
	}
}
