/*
 * Runs a PDR session with debug mode on and checks the files and the upload it causes. The run
 * directory's name is built from the day, the device model, the device id and the start time. The
 * test walks up to five simulated seconds until algo_nmea.log holds a $GPEND line, then waits for
 * the LogUploader post that carries app.log. A second test calls DebugUtil.createLogger directly
 * and resets the static DebugUtil fields it changes.
 */
package com.qx.wz.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * setDebugMode(true) before requestUpdate: the run's directory under 1wz_yl holds app.log and
 * algo_nmea.log, LogUploader sends app.log's lines to the server, close() closes the files.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugLogSessionTest {
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    @Test
    public void debugSessionWritesLogFilesAndUploadsAppLog() throws Exception {
        // A model with a space, an underscore and non-ASCII characters tests both the directory
        // name rules and UTF-8 decoding: it becomes 测试机-1.
        ShadowBuild.setModel("测试 机_1");
        TestHost.addSensors();
        WzPdrManager manager = TestHost.openManager("stubAppKey", "stubAppSecret", "device-1");
        manager.setDebugMode(true);
        TestHost.Listener listener = new TestHost.Listener();
        long t0 = System.currentTimeMillis();
        TestHost.awaitStarted(manager, listener, 20000);

        // <files>/1wz_yl/<yyyy_MM_dd>/<model>,<deviceId>,<HH_mm_ss>, the model without spaces and '_'
        File[] days = new File(TestHost.app().getFilesDir(), "1wz_yl").listFiles();
        assertEquals(1, days.length);
        assertTrue(days[0].getName(), days[0].getName().matches("\\d{4}_\\d\\d_\\d\\d"));
        File[] runs = days[0].listFiles();
        assertEquals(1, runs.length);
        File dir = runs[0];
        assertTrue(dir.getName(), dir.getName().matches("测试机-1,device-1,\\d\\d_\\d\\d_\\d\\d"));

        File algoLog = new File(dir, "algo_nmea.log");
        // Stops as soon as a $GPEND line is on disk, after at most five walked seconds.
        for (int i = 0; i < 5 && !(algoLog.exists() && read(algoLog).contains("$GPEND")); i++) {
            TestHost.walkOneSecond(t0 + i * 1000, i);
        }
        // each PDR output flushes the collected lines, closed by $GPEND with its full time in ms
        String algo = read(algoLog);
        assertTrue(algo.contains("$GPGGA,083000.00,3100.0600,N,12100.0000,E"));
        int ends = 0;
        for (String line : algo.split("\n")) {
            // The prefix $GPEND,1,1, is 11 characters long, so substring(11) is the millisecond
            // time, which must not be earlier than the session start t0.
            if (line.startsWith("$GPEND,1,1,")) {
                ends++;
                assertTrue(line, Long.parseLong(line.substring(11)) >= t0);
            }
        }
        assertTrue(ends > 0);

        // LogUploader: the tag, then app.log's lines (decoded as UTF-8) after $DATA
        String tag = "$SDKTEST,PDR," + days[0].getName() + ",stubAppKey_," + dir.getName();
        // Matched by the start of the extra field rather than by api, so posts of the same app key
        // with any other extra are skipped.
        StubCloudServer.Record sent = awaitRecord("$SDKTEST,", 10000);
        assertEquals("datamm.mm.invokePDR", sent.api);
        assertEquals("test", JSON.parseObject(sent.fields.get("input")).getString("mn"));
        String extra = sent.fields.get("extra");
        assertTrue(extra, extra.startsWith(tag + "$DATA"));
        // The preTag line appears both in the post and in app.log, which ties the sent text to the
        // file's content.
        assertTrue(extra.contains("preTag:" + tag + "\n"));
        assertTrue(read(new File(dir, "app.log")).contains("preTag:" + tag + "\n"));

        // close() closes the loggers' file handlers, which drop their lock files
        manager.close();
        assertFalse(new File(dir, "app.log.lck").exists());
        assertFalse(new File(dir, "algo_nmea.log.lck").exists());
    }

    @Test
    public void createLoggerWritesUnderTheGivenPath() throws Exception {
        File dir = new File(TestHost.app().getFilesDir(), "own");
        // Static switches shared with every other test in the JVM, hence the reset in the finally
        // block.
        DebugUtil.enabled = true;
        DebugUtil.logDir = TestHost.app().getFilesDir().getPath();
        try {
            // The directory passed here differs from logDir, so the assertion passes only if the
            // file is created under own.
            DebugUtil.createLogger("t", dir.getPath(), "t.log").write("x");
        } finally {
            DebugUtil.enabled = false;
            DebugUtil.logDir = "";
        }
        // write adds a newline after the text.
        assertEquals("x\n", read(new File(dir, "t.log")));
    }

    /**
     * Polls every 50 ms of real time and returns the first record whose extra starts with the
     * prefix; records without extra are skipped.
     */
    private StubCloudServer.Record awaitRecord(String extraPrefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            for (StubCloudServer.Record r : cloud.server.records("stubAppKey")) {
                String extra = r.fields.get("extra");
                if (extra != null && extra.startsWith(extraPrefix)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no post with " + extraPrefix);
    }

    private static String read(File f) throws Exception {
        // Decodes as UTF-8, so that non-ASCII text written to the logs compares correctly.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
