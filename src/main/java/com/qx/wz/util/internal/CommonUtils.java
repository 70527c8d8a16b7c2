/*
 * Assorted static helpers: MD5 hex digests, bounded random numbers, switching on Wi-Fi and mobile
 * data, a track ID made once per process, opening GPS through the settings widget, and reading
 * provider state and last known locations. The track ID is cached in a static field, so every
 * caller after the first gets the same value. Location helpers look up the LocationManager from
 * the given context on each call.
 */
package com.qx.wz.util.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.util.WzUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * 公用帮助类.
 */
public class CommonUtils {

	/**
	 * 日志TAG.
	 */
	private static String TAG = "CommonUtils";

	/**
	 * 数据跟踪TrackID.
	 */
	private static long TRACKID = 0;

	/**
	 * MD5.
	 * @param str String
	 * @return String
	 */
	public static String md5(String str) {
		// str.getBytes uses the platform default charset, so the digest of non-ASCII text depends
		// on it; a null str throws.
		byte[] digest = null;
		byte[] strTemp = str.getBytes();
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			digest = mdTemp.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new Error("No MD5 support in this VM.");
		}
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// toHexString sign-extends negative bytes: -1 gives "ffffffff", of which the last two
			// characters "ff" are kept; 5 gives "5" and is padded to "05". Each of the 16 bytes
			// adds two lowercase characters, 32 in all.
			String hex = Integer.toHexString(digest[i]);
			if (hex.length() == 1)
				hexString.append('0').append(hex.charAt(hex.length() - 1));
			else
				hexString.append(hex.substring(hex.length() - 2));
		}
		return hexString.toString();
	}

	/**
	 * 校验区间并取一次随机数，结果不返回.
	 * 
	 * @param aStart
	 *            开始的区域
	 * @param aEnd
	 *            结束的区域
	 * @param aRandom
	 *            随机对象
	 */
	public static void showRandomInteger(int aStart, int aEnd, Random aRandom) {
		// Equal bounds pass; only a start above the end is rejected.
		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		// The draw is discarded; its only effect is advancing aRandom's state by one value.
		aRandom.nextDouble();
	}

	/**
	 * 返回一个随机数.
	 * 
	 * @param aStart
	 *            开始的区域
	 * @param aEnd
	 *            结束的区域
	 * @param aRandom
	 *            随机对象
	 * @return 随机数
	 */
	public static double showRandomNumber(double aStart, double aEnd, Random aRandom) {
		// Result lies in [aStart, aEnd). Example: start 2, end 5 and nextDouble 0.5 give range 3,
		// fraction 1.5, result 3.5. Equal bounds always return aStart.
		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		// get the range
		double range = aEnd - aStart;
		// compute a fraction of the range, 0 <= frac < range
		double fraction = range * aRandom.nextDouble();
		return (fraction + aStart);
	}

	/**
	 * 设置网络为可用.
	 * 
	 * @param context
	 *            上下文
	 */
	public static void setNetworkEnable(Context context) {
		// Runs outside the try, so a null context throws to the caller instead of being logged.
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			if (wm != null && !wm.isWifiEnabled()) {
				wm.setWifiEnabled(true);
			}
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// setMobileDataEnabled is reached by reflection and made accessible; if lookup or
			// invocation fails, the Wi-Fi change above stays in effect.
			Method setMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
					boolean.class);
			setMobileDataEnabled.setAccessible(true);
			setMobileDataEnabled.invoke(conn, true);
		} catch (NoSuchMethodException e) {
			Ulog.w(TAG, WzUtils.getExceptionMsg(e));
		} catch (InvocationTargetException e) {
			Ulog.w(TAG, WzUtils.getExceptionMsg(e));
		} catch (IllegalAccessException e) {
			Ulog.w(TAG, WzUtils.getExceptionMsg(e));
		} catch (Exception e) {
			Ulog.e(TAG, WzUtils.getExceptionMsg(e));
		}
	}



	/**
	 * 生成TrackID.
	 * 
	 * @return TrackID
	 */
	public static long generateTrackId() {
		// Only the first call builds an ID; later calls return the cached one.
		if (TRACKID <= 0) {
			// 记录程序运行时间
			long time = System.currentTimeMillis();
			Random random = new Random();
			// 获取随机数后两位,然后将数字和时间组成一个时间戳
			StringBuilder builder = new StringBuilder();
			// Each random part is 0 to 99 and adds one or two digits. Example: 42, time 123456 and
			// 7 join to "421234567" and parse as 421234567.
			builder.append(random.nextInt(100));
			builder.append(time);
			// 又获取一次随机数 放在末尾
			builder.append(random.nextInt(100));
			// 将StringBuilder 转成long
			TRACKID = Long.parseLong(builder.toString());
		}
		return TRACKID;
	}

	/**
	 * 打开GPS.
	 * 
	 * @param context
	 *            上下文
	 */
	public static final void openGPS(Context context) {
		// Addresses the settings app's widget provider by explicit class name, with a fixed
		// category and data URI, and sends it as a broadcast through a PendingIntent.
		Intent gpsIntent = new Intent();
		gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
		gpsIntent.setData(Uri.parse("custom:3"));
		try {
			// A canceled PendingIntent is only printed; the call returns normally either way.
			PendingIntent.getBroadcast(context, 0, gpsIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断GPS是否有效.
	 * @param context  上下文
	 * @return  boolean
	 */
	public static final boolean isGpsEnabled(Context context) {
		// Checks only the GPS provider's enabled flag, not whether a fix exists.
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		boolean enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		return enabled;
	}

	/**
	 * 判断AGPS是否有效.
	 * @param context  上下文
	 * @return  boolean
	 */
	public static final boolean isAGPSEnabled(Context context) {
		// Checks the network provider, not the GPS provider.
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		boolean enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		return enabled;
	}

	/**
	 * 获取AGPS最后的位置.
	 * @param context  上下文
	 * @return  最后的位置
	 */
	public static final Location getAGPSLastLocation(Context context) {
		Location location = null;
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		if (CommonUtils.isAGPSEnabled(context) && locationManager != null) {
			// May still be null when the provider has no cached location; a disabled provider also
			// gives null.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
	
	/**
	 * 获取GPS最后的位置.
	 * @param context  上下文
	 * @return  最后的位置
	 */
	public static final Location getGPSLastLocation(Context context) {
		Location location = null;
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		if (CommonUtils.isGpsEnabled(context) && locationManager != null) {
			// Same as getAGPSLastLocation but for the GPS provider.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return location;
	}


}
