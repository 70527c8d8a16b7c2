/*
 * Starts a SensorCollector on an added accelerometer, takes the thread behind its handler, stops
 * the collector, and waits up to 2 s for that thread to end.
 */
package com.qx.wz.provider.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.qx.wz.pdr.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** A stopped collector leaves no receiving thread behind. */
@RunWith(RobolectricTestRunner.class)
public class SensorCollectorTest {

    @Test
    public void stopEndsTheReceivingThread() throws Exception {
        SensorManager sm = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // An anonymous SensorSink that overrides nothing.
        SensorCollector collector = new SensorCollector(2, Sensor.TYPE_ACCELEROMETER, new SensorSink() {
        }, TestHost.app());
        assertTrue(collector.start());
        // The thread is read before stop, while the handler and its looper are still there.
        Thread thread = collector.handler.getLooper().getThread();
        collector.stop();
        // Waits up to 2 s of real time. A thread still alive after that fails the test.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
