/*
 * Immutable holder for the context, app key, app secret, device id and device type given to
 * WzPdrFactory; the factory rejects it when any of the first four is null.
 */
package com.qx.wz.pdr;

import android.content.Context;

public class QxwzInitParam {

	private Context     mContext;
	private String      mAppKey;
	private String      mAppSecret;
	private String      mDeviceId;
	private String		mDeviceType;
	
	public QxwzInitParam(Context context, String appkey, String appSecret, String deviceId, String deviceType) {
		mContext = context;
		mAppKey = appkey;
		mAppSecret = appSecret;
		mDeviceId = deviceId;
		mDeviceType = deviceType;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getAppKey() {
		return mAppKey;
	}

	public String getAppSecret() {
		return mAppSecret;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
}
