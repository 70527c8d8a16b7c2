/*
 * Appends text lines to files named by path through one lazily created shared instance, and offers
 * static helpers to delete a file or create a directory tree. Each write opens the file in append
 * mode, writes the line plus a line separator, then flushes and closes it, so no file stays open
 * between calls. Outcomes are integer codes rather than exceptions: write returns 2 when opening
 * or writing throws an IOException and 0 otherwise, while deleteFile has its own set of codes.
 */
package com.qx.wz.sdk.core;

import android.text.TextUtils;

import com.qx.wz.utils.log.WZULog;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class FileLogWriter {

	private boolean enabled = false;

	/**
	 * 150 * 1024 * 1024 = 157,286,400 bytes, which still fits in int arithmetic before widening to
	 * long.
	 */
	private long maxFileSize = 150 * 1024 * 1024;
	private static FileLogWriter instance;
	private Map<String, File> files;
	private Map<String, BufferedWriter> writers;
	private Map<String, BufferedOutputStream> streams;
	private Map<String, Integer> lineCounts;

	private FileLogWriter() {
		this.files = new Hashtable();
		this.writers = new Hashtable();
		this.streams = new Hashtable();
		this.lineCounts = new Hashtable();
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two threads
	 * that both saw null from each building an instance.
	 */
	public static FileLogWriter getInstance() {
		if (instance == null) {
			synchronized  (FileLogWriter.class){
				if(instance == null){
					instance = new FileLogWriter();
				}
			}
		}
		return instance;
	}


	public final int write(String file, String log) {

		return writeLine(file, log);
	}


	private int writeLine(String file, String log) {

		try {

			// A File held for this path is used if present; otherwise one is built from the path
			// string.
			File f = files.get(file);
			if (f == null) {
				f = new File(file);
			}

			BufferedWriter out = writers.get(file);
			if (out == null) {
				try {
					// The second argument appends instead of truncating and creates a missing
					// file, but the parent directory must already exist (see makeDirs), otherwise
					// this throws and the call returns 2.
					out = new BufferedWriter(new FileWriter(f, true));
				} catch (IOException e) {
					WZULog.e(e);
					return 2;
				}
			}
			if (out == null) {
				return 2;
			}

			boolean success = true;

			try {
				out.write(log);
				out.newLine();
			} catch (IOException e) {
				WZULog.e(e);
				success = false;
			} finally {
				// Runs even after a failed write, so the file handle is released each time; an
				// error on flush or close is only logged and does not change the result.
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					WZULog.e(e);
				}
			}

			if (!success) {
				return 2;
			}


			return 0;
		} catch (Exception exc) {
			WZULog.e(exc);
		}

		return 0;
	}


	/**
	 * Codes: 4 for a null or empty path, 1 when nothing exists there, 3 when deletion fails, 0
	 * when the file was removed.
	 */
	public static int deleteFile(String file) {

		if (TextUtils.isEmpty(file)) {
			return 4;
		}

		File file2 = new File(file);
		if (!file2.exists()) {
			return 1;
		} 


		if (!file2.delete()) {
			return 3;
		}

		return 0;	
	}

	/**
	 * Creates every missing directory on the path; an existing directory is left alone, and any
	 * exception is logged, not thrown.
	 */
	public static void makeDirs(String dirPath) {
		try {
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			WZULog.e(e);
		}
	}

}
