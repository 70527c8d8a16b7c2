/*
 * Opens per-day append streams for debug logs under a fixed folder on external storage, with one
 * file per log kind. The create methods below differ only in the suffix they pass. Everything is
 * gated by isLogSave, so while it is false every method returns null and callers must accept a
 * null stream.
 */
package com.qx.wz.util.internal;

import android.os.Environment;
import android.text.TextUtils;

import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.util.WzUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogStreamUtils {
	private static final String TAG = "LogStreamUtils";
	/**
	 * Global switch, false by default. It is read on each call, so turning it on affects only
	 * streams opened afterwards.
	 */
	public static boolean isLogSave = false;
	public static OutputStream createLogStream(String from) {
		if (isLogSave == false) {
			return null;
		}
		
		if (TextUtils.isEmpty(from)) {
			return null;
		}
		
		try {
			File root = Environment.getExternalStorageDirectory();

			File logDir = new File(root.getAbsolutePath() + "/" + "BDJL"
					+ "/" + "location" + "/");
			if (logDir.exists() == false) {
				logDir.mkdirs();
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

			// The name is the current day as yyyyMMdd followed directly by the suffix with no
			// separator. Each day and kind therefore gets its own file, and calls on the same day
			// append to the same file.
			String fileName = logDir.getAbsolutePath() + "/"
					+ format.format(new Date()) + from;
			File f = new File(fileName);
			if (f.exists() == false) {
				f.createNewFile();
			}

			// Each call opens a new stream that the caller must close. On any failure, null is
			// returned after a debug log.
			return new FileOutputStream(f, true);
		} catch (Exception e) {
			Ulog.d(TAG, "" + " Failed to create log file "
					+ WzUtils.getExceptionMsg(e));

			return null;
		} 
	}
	
	public static OutputStream createObserveLogStream() {
		return createLogStream("observe");
	}
	
	public static OutputStream createObserveSizeLogStream() {
		return createLogStream("observe_size");
	}
	
	public static OutputStream createNtripLogStream() {
		return createLogStream("ntrip");
	}
	
	public static OutputStream createNtripSizeLogStream() {
		return createLogStream("ntrip_size");
	}
	
	public static OutputStream createNmeaLogStream() {
		return createLogStream("nmea");
	}
	
	public static OutputStream createNmeaAccuracyLogStream() {
	    return createLogStream("NmeaAccuracy");
	}
	
	public static OutputStream createNtripHeartBeatLogStream() {
	    return createLogStream("ntrip_heart_beat");
	}
	
	public static OutputStream createSdkLogStream() {
		return createLogStream("sdk_debug");
	}
}
