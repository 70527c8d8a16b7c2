/*
 * Static helpers for plain file access by path: checking existence, opening an appending stream,
 * writing a stream or a string to it, reading a whole text file, deleting and truncating. Both
 * saveFile overloads go through createFileStream, so they add to whatever the file already holds
 * rather than replacing it, and clearFile is the way to empty a file first. Failures are logged
 * and turned into false or null return values instead of being thrown.
 */
package com.qx.wz.util.internal;

import android.text.TextUtils;
import android.util.Log;

import com.qx.wz.util.WzUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * Returns false for a null or empty path without touching the file system. Otherwise it
     * returns true for any existing entry, directories included.
     */
    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        return file.exists();
    }

    public static OutputStream createFileStream(String filePath) {
        OutputStream fos = null;
        try {
            File file = new File(filePath);

            // A missing file is created first. A failure here is only printed, and the stream
            // constructor below then decides whether the call fails.
            if (file.exists() == false) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The true flag opens in append mode, so writing never truncates existing content. The
            // caller owns the returned stream and must close it.
            fos = new FileOutputStream(file, true);
            return fos;
        } catch (Exception ex) {
            Log.e(TAG, WzUtils.getExceptionMsg(ex));
            return null;
        }
    }

    public static Boolean saveFile(String filePath, InputStream inputStream) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return false;
        }

        OutputStream fos = FileUtils.createFileStream(filePath);
        boolean isOk = false;
        try {
            // Copies in 4096-byte chunks until read returns -1. A stream of 10000 bytes takes
            // three reads of 4096, 4096 and 1808.
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        } finally {
            try {
                // Closing runs even after a failed copy, and a failed close also turns the result
                // into false.
                fos.close();
            } catch (Exception e) {
                Log.e(TAG, WzUtils.getExceptionMsg(e));
                isOk = false;
            }
        }

        return isOk;
    }

    public static Boolean saveFile(String filePath, String text) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return false;
        }

        OutputStream fos = FileUtils.createFileStream(filePath);
        boolean isOk = false;
        try {
            // The bytes come from the platform default charset, and they are appended after any
            // existing content.
            fos.write(text.getBytes());
            fos.close();
            isOk = true;
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
            isOk = false;
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }

        return isOk;
    }

    public static String readFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return null;
        }

        StringBuffer buffer = null;

        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                // The content is decoded as GBK whatever the writer used. readLine drops line
                // breaks, so a file holding 'a', a newline and 'b' comes back as 'ab'.
                InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "GBK");
                BufferedReader br = new BufferedReader(isr);

                String line = null;
                buffer = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                isr.close();
            }
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }

        // Null means an empty path, a missing path, a directory, or a failure before the buffer
        // was created. An existing empty file gives an empty string, and a failure partway through
        // the read returns the lines appended so far.
        if (buffer == null) {
            return null;
        } else {
            return buffer.toString();
        }
    }

    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            // True is returned whether or not the file existed or delete succeeded. Only an
            // exception, such as one from a null path, gives false.
            return true;
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
            return false;
        }
    }

    public static void clearFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                // FileWriter opens without append, so creating it already truncates the file to
                // zero length, and the empty write leaves it that way.
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write("");
                fileWriter.close();
            }
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }
    }
}
