package com.qx.wz.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrManager;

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
        assertEquals(513170989, WZConfig.retryCount);

        File dir = new File(TestHost.app().getFilesDir(), "1wz_yl").listFiles()[0].listFiles()[0];
        assertTrue(dir.getName(), dir.getName().matches(".+,device-2,\\d\\d_\\d\\d_\\d\\d"));
        File algoLog = new File(dir, "algo_nmea.log");
        for (int i = 0; i < 5 && !(algoLog.exists() && Files.readString(algoLog.toPath()).contains("$GPEND")); i++) {
            TestHost.walkOneSecond(t0 + i * 1000, i);
        }
        assertTrue(Files.readString(algoLog.toPath()).contains("$GPGGA,083000.00,3100.0600,N,12100.0000,E"));
        manager.close();
    }
}
