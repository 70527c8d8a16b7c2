package com.qx.wz.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.hardware.Sensor;

import com.qx.wz.location.model.WZConfig;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Arrays;

/** A session against the stand-in server and inertial library: walking north turns into PDR steps. */
@RunWith(RobolectricTestRunner.class)
public class WzPdrStepsTest {
    private StubCloudServer server;

    @Before
    public void setUp() throws Exception {
        server = StubCloudServer.start(Paths.get("src/test/resources/stub-apps.properties"));
        WZConfig.primaryHost = "127.0.0.1";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void stepsAdvanceThePositionAlongTheHeading() throws Exception {
        TestHost.bindLocationService();
        TestHost.addSensors();
        TestHost.Listener listener = new TestHost.Listener();
        WzPdrManager manager = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(), "stubAppKey", "stubAppSecret", "device-steps", "phone"));
        manager.requestUpdate(listener, null);
        assertNotNull(listener.awaitStatus(8009, 30000));
        assertEquals(Arrays.asList(8000, 1003, 8009), listener.codes().subList(0, 3));
        TestHost.feedFix(31.2, 121.5, 1000);
        TestHost.feedEpoch(10000, "3112.5000", "12130.0000");
        TestHost.feedEpoch(11000, "3112.5000", "12130.0000");
        // magnetic north ahead, phone flat: heading 0
        TestHost.feedSensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        for (int i = 0; i < 6; i++) {
            TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.0f);
            TestHost.advance(160);
            TestHost.feedSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 11.5f);
            TestHost.advance(160);
        }
        QxwzLocation walked = listener.awaitLocation(l -> l.getStep() == 6, 10000);
        assertNotNull(walked);
        // six 0.7 m steps north of the GGA anchor
        assertEquals(4.2, walked.getStepDistance(), 1e-9);
        assertEquals(31 + 12.5 / 60 + Math.toDegrees(4.2 / 6371000), walked.getLatitude(), 1e-9);
        assertEquals(121.5, walked.getLongitude(), 1e-9);
        assertEquals(6, walked.getPostFlag());
    }
}
