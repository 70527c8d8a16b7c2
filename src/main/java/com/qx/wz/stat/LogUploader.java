/*
 * Uploads the debug log file to the server while debugging is enabled. getInstance starts a worker
 * thread that submits one UploadTask to a four-thread pool and then waits on lock. The task tails
 * app.log under DebugUtil.logDir and sends batches of lines through ServerReporter.sendData every
 * 15 seconds. The running flag ties these together: the worker sets it when submitting, the upload
 * loop runs while it is set, and shutdown clears it before interrupting the worker and the pool.
 */
package com.qx.wz.stat;

import android.text.TextUtils;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.utils.log.WZULog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志文件上传器
 */
public final class LogUploader implements Runnable {

    private Object lock = new Object();
    private Thread worker = null;
    private final int sizeLimit = 26000;
    private ExecutorService executor;

    private static LogUploader instance = null;


    private LogUploader() {
        WZULog.d("");
    }

    public static LogUploader getInstance() {

        if (instance == null) {
            instance = new LogUploader();
        }

        // The worker and pool start only when debugging is on and no worker exists yet, so later
        // calls reuse them.
        if (DebugUtil.enabled && !(instance.worker != null && instance.worker.isAlive()) && instance.worker == null) {
            WZULog.d("");
            instance.worker = new Thread(instance, "vdr nmea thread");
            instance.executor = Executors.newFixedThreadPool(4);
            instance.worker.start();
        }



        return instance;
    }

    /**
     * Nulling worker before the interrupt ends the run loop; shutdownNow interrupts a running
     * upload, whose wait then throws and ends it.
     */
    private boolean stopWorker() {
        boolean ret = true;
        try {
            if (worker != null) {
                // Unregistered before the interrupt, so the woken worker leaves its loop.
                Thread stopped = worker;
                worker = null;
                stopped.interrupt();
                if (executor != null) {

                    try {
                        executor.shutdownNow();
                    } catch (SecurityException e) {
                        WZULog.e(e);
                    }

                }
                // With executor null, run can no longer submit an upload.
                executor = null;
            }
        } catch (Exception e) {
            ret = false;
            WZULog.e(e);
        }

        // Returns false only when an exception escapes the inner SecurityException handler.
        return ret;
    }

    @Override
    public void run() {
        WZULog.d("");
        // The loop lasts while this thread is still the registered worker. stopWorker nulls worker
        // and interrupts, the wait throws, the catch logs it, and then this check fails.
        while (Thread.currentThread() == worker) {
            try {
                // At most one upload runs, since running stays true until shutdown.
                if (executor != null && !running && DebugUtil.enabled) {
                    running = true;
                    executor.submit(new UploadTask());
                }
                synchronized (lock) {
                    lock.wait();
                }
                WZULog.d("");
            }catch (Exception e) {
                WZULog.e(e);
            }
        }

        WZULog.d("Thread Exit!");
    }

    final class UploadTask implements Runnable {
        @Override
        public void run() {
            uploadLog("app.log", "$SDKTEST");
        }
    }

    volatile boolean running = false;

    public final void shutdown() {
        // Cleared first, so the upload loop ends at its next check.
        this.running = false;

        stopWorker();

        // A later getInstance builds a fresh uploader.
        instance = null;

        if (DebugUtil.enabled) {
            // Clears logDir, algoMask and extraTag, so a new upload waits until they are set
            // again.
            DebugUtil.reset();
        }
    }

    /**
     * 上传文件
     * @param file
     *          轮循读取文件
     */
    final void uploadLog(String file, String prefix){
        RandomAccessFile raf = null;
        try {

            StringBuilder stringBuilder = new StringBuilder();
            // Only app.log data gets the $DATA marker between the tag and the lines.
            String dataPrefix = "";
            // preTag lives outside the loop, so the tag built on the first pass is reused on every
            // later pass.
            String preTag = "";
            if ("app.log".equals(file)) {
                dataPrefix = "$DATA";
            }

            // only loop when running
            while (running) {


                // Nothing is read until a log directory and a non-zero mask exist. An interrupt
                // during any of these waits throws, ends the loop and closes the file in finally.
                if (DebugUtil.logDir == null || DebugUtil.algoMask == 0) {
                    synchronized (this) {
                        this.wait(100);
                        continue;
                    }
                }

                /**
                 * 检测文件是否需要轮训读取，
                 */

                if (raf == null) {
                    try {
                        String path = DebugUtil.logDir + "/" + file;
                        File logFile = new File(path);
                        // If the file cannot be opened yet, the loop retries after three seconds.
                        raf = new RandomAccessFile(logFile, "r");
                    } catch (Exception e) {
                        synchronized (this) {
                            this.wait(3000);
                            continue;
                        }
                    }

                }

                if (raf != null) {
                    // read ready
                    if ("app.log".equals(file) && TextUtils.isEmpty(appTag)) {
                        WZULog.d("sdkpreTag is empty ");
                        String pathTag = DebugUtil.logDir;
                        // dayDir is the text between the 1wz_yl marker and the last slash. For
                        // logDir /a/1wz_yl/day/run it is day, and with algoMask 8 and app key K
                        // the tag becomes $SDKTEST,PDR,day,K_,run. Without the marker the start
                        // index is 6, and substring throws if that passes the last slash, which
                        // ends the upload.
                        String dayDir = pathTag.substring(pathTag.indexOf("1wz_yl") + 7,pathTag.lastIndexOf('/'));
                        String algoTags = buildAlgoTag();
                        appTag = prefix + "," + algoTags + "," + dayDir +
                                "," + WZHttpUtil.getAppKey() +"_"+ "," + pathTag.substring(pathTag.lastIndexOf('/')+ 1) ;
                        preTag = appTag;
                        WZULog.d("preTag:"+preTag);
                    }else if ("algo_nmea.log".equals(file) && TextUtils.isEmpty(serverTag)) {
                        WZULog.d("serverpreTag is empty ");
                        String pathTag = DebugUtil.logDir;
                        String dayDir = pathTag.substring(pathTag.indexOf("1wz_yl") + 7,pathTag.lastIndexOf('/'));
                        // Builds the same kind of tag for the NMEA log and keeps it in serverTag.
                        String algoTags = buildAlgoTag();
                        serverTag = prefix + "," + algoTags + "," + dayDir +
                                "," + WZHttpUtil.getAppKey() +"_"+ "," + pathTag.substring(pathTag.lastIndexOf('/') + 1) ;
                        preTag = serverTag;
                        WZULog.d("preTag:"+preTag);
                    }
                    int count = 0;

                    while (true) {
                        // The file stays open between passes, so each pass continues from where
                        // the previous one reached end of file.
                        String line = raf.readLine();
                        if (line != null) {
                            // readLine maps each byte to one char; decode the bytes as UTF-8.
                            line = new String(line.getBytes(StandardCharsets.ISO_8859_1),
                                    StandardCharsets.UTF_8);
                            stringBuilder.append(line).append("\n");
                            count ++;

                            // A batch is sent after 201 lines, since count must exceed 200.
                            if (count > 200) {
                                sendChunk(stringBuilder,dataPrefix,preTag);
                                count = 0;
                                continue;
                            }

                            continue;
                        }

                        // send last part
                        sendChunk(stringBuilder,dataPrefix,preTag);
                        break;
                    }

                    synchronized (this) {
                    // Pauses 15 seconds before reading newly appended lines.
                    this.wait(15000);
                    }

                }





            }

        } catch (Exception e) {
            WZULog.e(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    WZULog.e(e);
                }
            }
        }

    }



    boolean paused = false;

    int retryCount = 0;

    static Map<Integer, String> tagNames = new HashMap<>();

    static {

        tagNames.put(3, "PDR");
        tagNames.put(4, "VDR");
        tagNames.put(5, "DRIFT");
        tagNames.put(6, "MapMatch");
    }

    /**
     * 与DebugUtil.buildAlgoTag相同
     */
    private static String buildAlgoTag() {
        String preTag = "";
        WZULog.d("DebugUtil.sAlgoMask is " + DebugUtil.algoMask);
        boolean empty = true;
        for (int i = 1; i < 31; i ++){
            int bit = 1 << i;
            if ((DebugUtil.algoMask & bit) != 0) {
                WZULog.d("contains " + i + ", t=" + DebugUtil.algoMask);
                if (tagNames.get(i) == null) {
                    WZULog.e("");
                } else if (empty) {
                    empty = false;
                    preTag += tagNames.get(i);
                } else {
                    preTag += "_"+tagNames.get(i);
                }
            }
        }

        WZULog.d(preTag + "_" + DebugUtil.extraTag );
        WZULog.d("@@DebugUtil.sAlgoMask is " + DebugUtil.algoMask);
        if (!TextUtils.isEmpty(DebugUtil.extraTag)) {
            preTag += "_"+ DebugUtil.extraTag;
        }
        return preTag;
    }

    String serverTag = "";
    String appTag = "";



    /**
     * 分块发送log，发送成功后清空缓冲
     */
    private static void sendChunk(StringBuilder stringBuilder, String dataPrefix,String preTag) {

        // On failure the buffer is kept, so those lines are resent together with the next batch.
        String appValue = stringBuilder.toString();
        if (!TextUtils.isEmpty(appValue) && !"null".equals(appValue)) {
            // Mode 1 equals ServerReporter.testMode, so the request is marked test.
            WZHttpUtil.Response response = ServerReporter.getInstance().sendData(preTag + dataPrefix+appValue, 1);
                if (response != null && response.code == 0) {
                    stringBuilder.delete(0, stringBuilder.length());
                }else {
                    WZULog.e("send app.log error, result is " + response + " code is "
                            + (response == null ? "unknow" : response.code) + " exception:" + (response == null ? "unknow" : response.errorMessage));
                }
        }

    }
}
