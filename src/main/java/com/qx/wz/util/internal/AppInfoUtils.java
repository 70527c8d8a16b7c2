/*
 * Reads the running app's own package data: a key from manifest meta-data, the version code, the
 * version name and the package name. Each method returns 0 or "" for a null context; a failed
 * package lookup throws Error in the two version methods, while getAppKey and getAppPackageName
 * fall back to "".
 */
package com.qx.wz.util.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用程序相关帮助类.
 */
public class AppInfoUtils
{
	
	/**
	 * Same lookup as WzUtils.getAppKey: "" for a null context, missing meta-data, a missing key or
	 * a failed package lookup; otherwise the value's toString, so a numeric value becomes its
	 * decimal text.
	 */
	public static String getAppKey(Context context){
		if (context == null)
		{
			return "";
		}
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
			if (packageInfo == null || packageInfo.applicationInfo == null
					|| null == packageInfo.applicationInfo.metaData)
			{
				return "";
			}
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
	 * 返回应用程序版本号.
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 应用程序版本号
	 */
	public static int getVersionCode(Context context)
	{
		if (context == null)
		{
			return 0;
		}
		try
		{
			// Flags 0 are enough here because only the version fields are read.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info != null ? info.versionCode : 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Turns the checked exception into an Error, so callers get no fallback value.
			throw new Error("Get versionCode error : " + e.getMessage());
		}
	}

	/**
	 * 返回应用程序版本名.
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 应用程序版本名
	 */
	public static String getVersionName(Context context)
	{
		if (context == null)
		{
			return "";
		}
		String versionName = "";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName comes from the manifest and can itself be null; the "" fallback applies
			// only to a null PackageInfo.
			return info != null ? info.versionName : versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Like getVersionCode, a failed lookup escapes as an Error.
			throw new Error("Get versionName error : " + e.getMessage());
		}
	}
	
	/**
	 * 返回应用程序包名.
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 应用程序包名
	 */
	public static String getAppPackageName(Context context)
	{
		if (context == null)
		{
			return "";
		}
		String packageName = "";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Yields the package name as recorded by the package manager, so it should match
			// context.getPackageName().
			return info != null ? info.packageName : packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return "";
	}

}
