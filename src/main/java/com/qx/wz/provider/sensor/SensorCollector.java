/*
 * Registers one platform sensor, chosen by sensorType, and copies each reading into public static
 * fields by sensor kind. The latest accelerometer, gyroscope, magnetic, orientation and pressure
 * values are therefore shared across all collectors. start creates a dedicated HandlerThread and
 * has the listener called on it at the fastest rate. stop unregisters the listener, quits that
 * thread and drops the SensorManager.
 */
package com.qx.wz.provider.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public final class SensorCollector {

    private SensorManager sensorManager;
    private int sensorBit;
    private int sensorType;
    private SensorSink sink;
    /**
     * Latest values written from the sensor thread; the timestamps are SensorEvent.timestamp
     * values in nanoseconds.
     */
    public static double accelX, accelY, accelZ;
    public static long accelTimestamp;
    public static double magX, magY, magZ;
    public static long magTimestamp;
    public static double gyroX, gyroY, gyroZ;
    public static long gyroTimestamp;
    public static double orientX, orientY, orientZ;
    public static long orientTimestamp;
    public static double auxX, auxY, auxZ;
    private volatile boolean started;


    public SensorCollector(int sensorBit, int sensorType, SensorSink sink, Context context) {
        // Without a context or sink the SensorManager stays null, so start returns false.
        if (context == null || sink == null) {
            return;
        }
        this.sensorBit = sensorBit;
        this.sensorType = sensorType;
        this.sink = sink;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }


    public final boolean start() {

        // A second start while running returns true without registering again.
        if (started) {
            return started;
        }

        if (sensorManager == null) {
            return started;
        }

        Sensor sensor = sensorManager.getDefaultSensor(this.sensorType);
        // The device has no default sensor of this type, so nothing is registered and false is
        // returned.
        if (sensor == null) {
            return started;
        }

        // 传感器回调在独立线程中接收
        HandlerThread thread = new HandlerThread("sensor receive");
        thread.start();
        if (handler == null) {
            // The handler only supplies the thread's looper; it handles no messages itself.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                }
            };
        }

        started = true;

        // Passing the handler makes onSensorChanged run on the "sensor receive" thread rather than
        // on the caller's thread.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST, handler);

        return started;
    }


    /**
     * sensorManager is cleared, so a stopped collector cannot be started again; its receiving
     * thread ends.
     */
    public final void stop() {
        started = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (handler != null) {
            handler.getLooper().quit();
        }

        sensorManager = null;
    }



    Handler handler = null;
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Any exception while copying is swallowed, which drops that one event.
            try {
                if (event != null) {
                    final float[] values = event.values;

                    // Dispatch is by the event's own sensor type, not by sensorType, so each kind
                    // lands in its own fields.
                    switch (event.sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            accelX = values[0];
                            accelY = values[1];
                            accelZ = values[2];
                            accelTimestamp = event.timestamp;
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            gyroX = values[0];
                            gyroY = values[1];
                            gyroZ = values[2];
                            gyroTimestamp = event.timestamp;
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            magX = values[0];
                            magY = values[1];
                            magZ = values[2];
                            magTimestamp = event.timestamp;
                            break;
                        case Sensor.TYPE_ORIENTATION:
                            orientX = values[0];
                            orientY = values[1];
                            orientZ = values[2];
                            orientTimestamp = event.timestamp;
                            break;
                        // Pressure readings fill the aux fields and keep no timestamp.
                        case Sensor.TYPE_PRESSURE:
                            auxX = values[0];
                            auxY = values[1];
                            auxZ = values[2];
                            break;
                    }
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

}
