/*
 * Static helpers for Bluetooth state and bonded devices, network availability, telephony
 * identifiers, stack-trace text, manifest meta-data, external storage size and sleeping. Bluetooth
 * lookups go through the default adapter; the box-address helpers filter bonded devices by a fixed
 * name fragment, and isMagicBoxPaired builds on that address list. Most methods catch their own
 * exceptions and fall back to false, empty text or an empty list; the stack-trace, storage-size
 * and storage-path methods do not catch.
 */
package com.qx.wz.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WzUtils
{
	/**
	 * TAG.
	 */
	private static String TAG = "WzUtils";

	/**
	 * 设置蓝牙适配器是否打开.
	 * 
	 * @param isEnabled
	 *            蓝牙是否打开
	 * @return 是否切换了蓝牙状态
	 */
	public static boolean setBluetoothAdapterEnable(boolean isEnabled)
	{
		try
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the device has no adapter, this dereference throws inside the try and the method
			// returns false.
			boolean nowEnable = bluetoothAdapter.isEnabled();
			// true is returned only when a change was needed and the adapter accepted the request;
			// asking for the current state returns false without any call.
			if (isEnabled && !nowEnable)
			{
				return bluetoothAdapter.enable();
			}
			if (!isEnabled && nowEnable)
			{
				return bluetoothAdapter.disable();
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断手机蓝牙是否开启，是否可用
	 * 
	 * @return
	 */
	public static boolean isBluetoothAdapterAvailable()
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
			{
				// Available here means present and switched on; a missing adapter yields false.
				return adapter.isEnabled();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取已经配对的北斗盒子蓝牙的地址.
	 * 
	 * @return List
	 */
	public static List<String> getPairedMagicBoxAddress()
	{
		// Starts as an empty list so callers get an empty list, not null, when there is no adapter
		// or no bonded device.
		List<String> deviceSet = new ArrayList<String>();
		try
		{
			BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> devices = null;
			if (blueadapter != null)
			{
				devices = blueadapter.getBondedDevices();
			}
			// The overload below returns null for an empty set, so it is only called with at least
			// one device.
			if (devices != null && devices.size() > 0)
			{
				deviceSet = getPairedMagicBoxAddress(devices);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return deviceSet;
	}

	/**
	 * 从配对蓝牙集合中获取北斗盒子的地址.
	 * 
	 * @param devices
	 *            蓝牙集合
	 * @return 从配对蓝牙集合中获取北斗盒子的地址
	 */
	public static List<String> getPairedMagicBoxAddress(Set<BluetoothDevice> devices)
	{
		// Null or empty input yields null, unlike the no-argument version, which yields an empty
		// list.
		if (devices == null || devices.size() <= 0)
		{
			return null;
		}
		List<String> deviceSet = new ArrayList<String>();
		try
		{
			for (BluetoothDevice bluetoothDevice : devices)
			{
				// The name is checked for emptiness before contains; devices whose name lacks the
				// fixed fragment are skipped.
				if (bluetoothDevice != null && !TextUtils.isEmpty(bluetoothDevice.getName()) &&  bluetoothDevice.getName().contains("QX BeiDou Box"))
				{
					deviceSet.add(bluetoothDevice.getAddress());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return deviceSet;
	}

	/**
	 * 获取已经配对的蓝牙集合.
	 * 
	 * @return 已经配对的蓝牙集合
	 */
	public static Set<BluetoothDevice> getPairedBluetoothDevice()
	{
		// Null when there is no adapter or the lookup throws.
		Set<BluetoothDevice> devices = null;
		try
		{
			BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
			if (blueadapter != null)
			{
				devices = blueadapter.getBondedDevices();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return devices;
	}

	/**
	 * 判断北斗盒子有没有配对.
	 * 
	 * @param bluetoothAddress
	 *            蓝牙地址
	 * @return 北斗盒子有没有配对.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isMagicBoxPaired(String bluetoothAddress)
	{
		try
		{
			if (TextUtils.isEmpty(bluetoothAddress))
			{
				return false;
			}
			// Never null here, so the loop needs no null check; comparison is exact and
			// case-sensitive.
			List<String> set = getPairedMagicBoxAddress();
			for (int i = 0; i < set.size(); i++)
			{
				if (bluetoothAddress.equals(set.get(i)))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 *            上下文
	 * @return true 可用；false 不可用
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		try
		{
			if (context == null)
			{
				return false;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Only the active network is checked; no active network gives false.
			return info != null && info.isAvailable();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 获取IMEI号
	 * 
	 * @param context
	 *            上下文
	 * @return IMEI号
	 */
	public static String getIMEI(Context context)
	{
		// Stays "" for a null context or when the lookup throws; otherwise it is whatever the
		// telephony manager returns, which may be null.
		String imei = "";
		if (context == null)
		{
			return imei;
		}
		try
		{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * 获取手机本机号码
	 * 
	 * @param context
	 *            上下文
	 * @return 本机号码
	 */
	public static String getPhoneNumber(Context context)
	{
		// A null context gives "", but a throwing lookup leaves this null, so callers can get
		// either.
		String phoneNumber = null;
		if (context == null)
		{
			return "";
		}
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number is read twice: once for the null test and once for the value.
			phoneNumber = null == telephonyManager.getLine1Number() ? "" : telephonyManager.getLine1Number();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return phoneNumber;
	}

	/**
	 * 获取exception堆栈内容
	 * 
	 * @param exception
	 *            异常
	 * @return exception堆栈内容
	 */
	public static String getExceptionMsg(Exception exception)
	{
		// Prints the full stack trace, including causes, into an in-memory writer and returns it
		// as text; null input gives null.
		if (exception == null)
		{
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		String ex = sw.toString();
		pw.close();
		return ex;
	}
	
	/**
	 * 获取throwable堆栈内容
	 * 
	 * @param throwable
	 *            异常
	 * @return throwable堆栈内容
	 */
	public static String getThrowableMsg(Throwable throwable)
	{
		if (throwable == null)
		{
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		String ex = sw.toString();
		pw.close();
		return ex;
	}

	/**
	 * 获取AppKey
	 * 
	 * @param context
	 *            上下文
	 * @return AppKey
	 */
	public static String getAppKey(Context context)
	{
		if (context == null)
		{
			return "";
		}
		try
		{
			// GET_META_DATA is needed for applicationInfo.metaData to be filled in.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
			if (packageInfo == null || packageInfo.applicationInfo == null
					|| null == packageInfo.applicationInfo.metaData)
			{
				return "";
			}
			// toString turns a numeric manifest value into its decimal text as well; a missing key
			// gives "".
			Object appKey = packageInfo.applicationInfo.metaData.get("com.cyrenex.api.appKey");
			if (appKey == null)
			{
				return "";
			}
			return appKey.toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 获取外部存储设备可用大小
	 *
	 * @return 可用大小，单位Byte
	 */
	@SuppressWarnings("deprecation")
	public static long getExternalStorageAvailaleSize()
	{
		// 取得sdcard文件路径
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 获取block的SIZE
		long blocSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				? statFs.getBlockSizeLong() : statFs.getBlockSize(); 
		// 可使用的Block的数量
		long availaBlock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks(); 
		// 可以使用的大小
		return availaBlock * blocSize; 
	}
	
	/**
	 * 获取外部存储设备总大小
	 *
	 * @return 总大小，单位Byte
	 */
	@SuppressWarnings("deprecation")
	public static long getExternalStorageTotalSize()
	{
		// 取得sdcard文件路径
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 获取block的SIZE
		long blocSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				? statFs.getBlockSizeLong() : statFs.getBlockSize();
		// 获取总的Block数量
		long totalBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				? statFs.getBlockCountLong() : statFs.getBlockCount();
		// 返回总容量
		return totalBlocks * blocSize; 
	}
	
	/**
	 * 获取外部存储路径
	 *
	 * @return 外部存储路径
	 */
	public static String getExternalStoragePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * 同步休眠
	 * 
	 * @param millis 毫秒数
	 */
	public static void sleepInMillis(long millis){
		// A negative value throws inside sleep and is swallowed, so the call returns at once. An
		// interrupt also ends the sleep early; the thread's interrupt flag is set again.
		try{
			Thread.sleep(millis);
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}catch(Throwable e){
		}
	}
}
