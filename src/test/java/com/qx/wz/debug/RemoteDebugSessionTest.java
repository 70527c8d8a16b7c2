/*
 * Starts a PDR session for debugAppKey without calling setDebugMode and checks that the served
 * diffQueryTime alone turns on the debug files. After start, the static WZConfig.diffQueryTime
 * holds the served value and algo_nmea.log gains GGA lines. After close, a log call and one more
 * walked second must leave both files' sizes unchanged and no lock file behind.
 */
package com.qx.wz.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.utils.log.WZULog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The server's switch: debug off in the app, the served diffQueryTime 513170989 alone starts the
 * file logging (its own class: the factory keeps one manager per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugSessionTest {
    @Rule
    public final TestHost.Cloud cloud = new TestHost.Cloud();

    @Test
    public void servedSwitchStartsDebugFiles() throws Exception {
        TestHost.addSensors();
        WzPdrManager manager = TestHost.openManager("debugAppKey", "debugAppSecret", "device-2");
        TestHost.Listener listener = new TestHost.Listener();
        long t0 = System.currentTimeMillis();
        TestHost.awaitStarted(manager, listener, 20000);
        assertEquals(513170989, WZConfig.diffQueryTime);

        // Takes the first day and the first run directory, which assumes that this session created
        // the only one.
        File dir = new File(TestHost.app().getFilesDir(), "1wz_yl").listFiles()[0].listFiles()[0];
        File algoLog = new File(dir, "algo_nmea.log");
        for (int i = 0; i < 5 && !(algoLog.exists() && Files.readString(algoLog.toPath()).contains("$GPEND")); i++) {
            TestHost.walkOneSecond(t0 + i * 1000, i);
        }
        assertTrue(Files.readString(algoLog.toPath()).contains("$GPGGA,083000.00,3100.0600,N,12100.0000,E"));

        // close() also closes the files the switch opened: no lock file left, nothing more written
        manager.close();
        File appLog = new File(dir, "app.log");
        // Sizes are taken right after close, before anything else tries to write.
        long appSize = appLog.length();
        long algoSize = algoLog.length();
        // A log call and a further walked second give both loggers something to write after close.
        WZULog.d("after close");
        TestHost.walkOneSecond(t0 + 5000, 5);
        assertFalse(new File(dir, "app.log.lck").exists());
        assertFalse(new File(dir, "algo_nmea.log.lck").exists());
        assertEquals(appSize, appLog.length());
        assertEquals(algoSize, algoLog.length());
    }
}
