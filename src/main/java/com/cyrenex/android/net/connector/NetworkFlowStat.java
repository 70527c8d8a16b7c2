/*
 * Counts the bytes that pass through HTTP streams and headers, and reports each total as a
 * MessageEvent on PopEventBus tagged IN or OUT. The stream wrappers count byte by byte and report
 * their total once, on close; countSize adds up header names and values. When
 * LOG_NETWORKFLOW_COUNT is true at class initialization, each report is also appended as a
 * "time,direction,size" line to a file under external storage whose name is a timestamp.
 */
package com.cyrenex.android.net.connector;

import android.os.Environment;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkFlowStat {
    
    /**
     * The static block reads this only once, at class initialization. Setting it true later opens
     * no file, so file logging stays off, although countSize starts reporting.
     */
    public static boolean LOG_NETWORKFLOW_COUNT = false;

    private final static String TAG = "NetworkFlowStat";
    
    /**
     * Gives both the log file name, as yyyyMMdd-HHmmss followed by ".networkflow", and the time
     * column of each line.
     */
    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    private static PrintStream mPrintStream;
    
    public final static String IN = "IN";
    
    public final static String OUT = "OUT";
    
    static {
        try {
            if (LOG_NETWORKFLOW_COUNT) {
                File sdcard = Environment.getExternalStorageDirectory();
                File saveDir = new File(sdcard.getAbsolutePath() + "/location/");
                if (!saveDir.exists()) {
                    saveDir.mkdir();
                }
                
                File saveFile = new File(saveDir.getAbsolutePath() + "/" + mSimpleDateFormat.format(new Date(System.currentTimeMillis())) + ".networkflow");
                mPrintStream = new PrintStream(new FileOutputStream(saveFile, true));
            }
        } catch (Exception e) {
            Ulog.e(TAG, "Failed to create log file", e);
        }
    }
    
    /**
     * 统计网络流量(单位：byte)
     */
    
    public static class InputStreamWrapper extends InputStream {
        private long size;
        private InputStream mInputStream;
        
        public InputStreamWrapper(InputStream inputStream) {
            this.mInputStream = inputStream;
        }
        
        /**
         * Only the single-byte read is overridden. InputStream's bulk reads call it for each byte,
         * so every delivered byte is counted, and end of stream (-1) is not.
         */
        public int read() throws IOException {
            int b = this.mInputStream.read();
            if (b >= 0) {
                ++this.size;
            }
            return b;
        }
        
        /**
         * Reports the total once per close, before closing the wrapped stream.
         */
        public void close() throws IOException {
            logVolume(IN, this.size);
            this.mInputStream.close();
           
        }
    }
    
    /**
     * 统计网络流量(单位：byte)
     */
    
    public static class OutputStreamWrapper extends OutputStream {
        private long size;
        private OutputStream mOutputStream;
        
        public OutputStreamWrapper(OutputStream outputStream) {
            this.mOutputStream = outputStream;
        }
        
        /**
         * Counts only after the inner write succeeds. OutputStream's bulk writes call this for
         * each byte, so buffered writes from BufferedOutputStream are all counted.
         */
        public void write(int oneByte) throws IOException {
            this.mOutputStream.write(oneByte);
            ++this.size;
        }
        
        public void close() throws IOException {
            logVolume(OUT, this.size);
            this.mOutputStream.close();
            
            
        }
    }
    
    /**
     * 统计Header传过来的流量
     * @param map
     */
    public static void countSize(Map<String, List<String>> map) {
        // Unlike the stream wrappers, header sizes are reported only when the flag is on. For
        // example, a single header "ETag" with the value "x" counts 4 + 1 = 5 bytes.
        if (LOG_NETWORKFLOW_COUNT) {
            if (map != null) {
                int size = 0;
                for ( Map.Entry<String, List<String>> outerEntry : map.entrySet()){
                    size += outerEntry.getKey().getBytes().length;
                    List<String> list = outerEntry.getValue();
                    if(list!=null){
                        for(String value:list){
                            size += value.getBytes().length; 
                        }
                    }
                }
                logVolume(IN, size);
            }
        }
    }
    
    /**
     * The event is posted on every call; the file line is written only when the flag is on and the
     * file was opened.
     */
    private static void logVolume(String directionFlag, long size) {
        if (LOG_NETWORKFLOW_COUNT && mPrintStream != null) {
            String out = mSimpleDateFormat.format(new Date()) + "," + directionFlag + "," + size;
            mPrintStream.println(out);
        }
        PopEventBus.getDefault().post(new MessageEvent(11, directionFlag, String.valueOf(size)));
    }
    
}
