/*
 * Shared harness for the PDR tests, built on Robolectric shadows. It binds the real location
 * service, adds sensors, and pushes GPS fixes, NMEA sentences and sensor events into the SDK. The
 * order of calls matters: addSensors and bindLocationService must come before the manager is
 * created and requestUpdate is called. Because loopers do not run on their own, every feed idles
 * the main looper. advance also steps the fake clock and idles the SDK's named handler threads.
 * Listener collects callbacks in thread-safe lists, and its await methods poll in real time while
 * idling main.
 */
package com.qx.wz.pdr;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.qx.wz.location.model.WZConfig;
import com.qx.wz.sdk.control.WZLocationService;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Drives a PDR session in Robolectric (sdk 35, PAUSED loopers): binds the real WZLocationService,
 * adds sensors and feeds fixes, NMEA and sensor events through the framework shadows.
 */
public final class TestHost {

    /** Loopers of the SDK's own handler threads, run to idle after each clock step. */
    private static final List<String> SDK_LOOPERS = Arrays.asList("wzAlgorithmHandle", "nmeaHandle", "vdr", "vdrSend", "sensor receive");

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the real WZLocationService binder, so bindService connects once main is idled. */
    public static void bindLocationService() {
        // Creates the service once and takes the binder from its onBind. The shadow then returns
        // this binder to any bindService for that component, and the connection callback runs only
        // when main is idled.
        IBinder binder = Robolectric.buildService(WZLocationService.class).create().get().onBind(null);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WZLocationService.class), binder);
    }

    /** Accelerometer, magnetic field and gyroscope: call before requestUpdate. */
    public static void addSensors() {
        // Sensors must be registered before the SDK asks for them. feedSensor looks them up with
        // getDefaultSensor, which returns null for a type that was never added.
        SensorManager sm = sensorManager();
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /** The stand-in cloud server on the test apps file, with WZConfig.primaryHost pointed at it. */
    public static StubCloudServer startServer() throws IOException {
        return startServer(Paths.get("src/test/resources/stub-apps.properties"));
    }

    public static StubCloudServer startServer(Path appsFile) throws IOException {
        // Only the host is changed here. The server is returned so that the caller owns it and
        // closes it.
        StubCloudServer server = StubCloudServer.start(appsFile);
        WZConfig.primaryHost = "127.0.0.1";
        return server;
    }

    /** JUnit rule: the stand-in server with stub-apps.properties for each test, closed after it. */
    public static final class Cloud extends ExternalResource {
        /**
         * Set in before. ExternalResource calls after only when before returned normally, so
         * server is never null when close runs.
         */
        public StubCloudServer server;

        @Override
        protected void before() throws Throwable {
            server = startServer();
        }

        @Override
        protected void after() {
            server.close();
        }
    }

    /** Binds the location service and gets the manager from the public entry, for a "phone". */
    public static WzPdrManager openManager(String appKey, String secret, String deviceId) throws Exception {
        // The binder must be registered before the factory call, so that the manager's bindService
        // finds it.
        bindLocationService();
        return WzPdrFactory.getWzPdrManager(new QxwzInitParam(app(), appKey, secret, deviceId, "phone"));
    }

    /** requestUpdate, then asserts the session starts (8009) within timeoutMs. */
    public static void awaitStarted(WzPdrManager manager, Listener listener, long timeoutMs) throws Exception {
        manager.requestUpdate(listener, null);
        // awaitStatus idles main between polls, and that is what lets the bind and the start run
        // while loopers are paused. A null here means 8009 did not arrive in time.
        assertNotNull(listener.awaitStatus(8009, timeoutMs));
    }

    /** A started session with sensors: addSensors, openManager and awaitStarted (20 s). */
    public static WzPdrManager startSession(String appKey, String secret, String deviceId, Listener listener) throws Exception {
        // Sensors come first so that the session started by requestUpdate can register listeners
        // on them.
        addSensors();
        WzPdrManager manager = openManager(appKey, secret, deviceId);
        awaitStarted(manager, listener, 20000);
        return manager;
    }

    /**
     * A fix at 31.2 N 121.5 E, then NMEA epochs 1 s apart from ts 10000 at 3112.5000, 3112.5010, ...
     * N 12130.0000 E (at most 10).
     */
    public static void feedTrack(int epochs) {
        // The fix at time 1000 comes before the first epoch at ts 10000.
        feedFix(31.2, 121.5, 1000);
        for (int i = 0; i < epochs; i++) {
            // The latitude is built as a string: i=1 gives "3112.5010", which is 31 degrees 12.501
            // minutes. At i=10 the string becomes "3112.50100" and no longer steps forward.
            feedEpoch(10000 + i * 1000, "3112.50" + i + "0", "12130.0000");
        }
    }

    /** Second i of a walk north from 31.0 N 121.0 E: one fix, one NMEA epoch and 40 sensor samples 20 ms apart. */
    public static void walkOneSecond(long ts, int i) {
        // The fix latitude rises 0.001 degrees per second, so callers should step ts by 1000 to
        // keep the shadow's 1000 ms spacing.
        feedFix(31.0 + i * 0.001, 121.0, ts);
        // With i=2, 0.12 formats as "00.1200", giving "3100.1200". That is 31 degrees 0.12
        // minutes, or 31.002 degrees, which matches the fix's 31.0 + 2 × 0.001.
        feedEpoch(ts, String.format("31%07.4f", i * 0.06), "12100.0000");
        for (int k = 0; k < 40; k++) {
            // Accelerometer x cycles 0, 0.5, ..., 2.0 and z cycles 9.8, 10.8, 11.8, so the samples
            // vary. The other two sensors stay constant.
            feedSensor(Sensor.TYPE_ACCELEROMETER, 0.5f * (k % 5), 0.1f, 9.8f + (k % 3));
            feedSensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 5f, -40f);
            feedSensor(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0f);
            // 40 steps of 20 ms give 800 ms. Together with feedEpoch's 200 ms, each call moves the
            // clock exactly one second.
            advance(20);
        }
    }

    /** A "gps" fix; fixes must be at least 1000 ms and 1 m apart or the shadow drops them. */
    public static void feedFix(double lat, double lon, long timeMs) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(timeMs);
        // Milliseconds are converted to nanoseconds, so 1000 ms becomes 1,000,000,000 ns.
        loc.setElapsedRealtimeNanos(timeMs * 1000000L);
        loc.setAccuracy(5f);
        shadowOf(locationManager()).simulateLocation(loc);
        // Idles main only. Work the fix posts to SDK threads waits for the next advance.
        idle();
    }

    public static void feedNmea(String sentence, long timestampMs) {
        shadowOf(locationManager()).simulateNmeaMessage(sentence, timestampMs);
        idle();
    }

    /**
     * One NMEA epoch (GGA, GSV, GSA, RMC at ts .. ts+30) at the given ddmm.mmmm position, fix
     * quality 1, HDOP 0.9, 0 knots, course 0, then 200 ms for the filter's flush. The first epoch
     * only sets the filter's mask; epochs 1 s apart are each delivered as one batch.
     */
    public static void feedEpoch(long ts, String latDdmm, String lonDdmm) {
        feedEpoch(ts, latDdmm, lonDdmm, "1", "0.9", "0.0", "0.0");
    }

    /** As above with the GGA's fix quality and HDOP, the RMC's speed (knots) and course, and sentences at ts+5. */
    public static void feedEpoch(long ts, String latDdmm, String lonDdmm, String quality, String hdop, String knots,
            String course, String... between) {
        feedNmea("$GPGGA,083000.00," + latDdmm + ",N," + lonDdmm + ",E," + quality + ",08," + hdop + ",10.0,M,0.0,M,,*47", ts);
        for (String sentence : between) {
            // Extra sentences go between GGA and GSV, at ts+5.
            feedNmea(sentence, ts + 5);
        }
        feedNmea("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,03,07,344,39,04,22,228,45*75", ts + 10);
        feedNmea("$GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2*3A", ts + 20);
        feedNmea("$GPRMC,083000.00,A," + latDdmm + ",N," + lonDdmm + ",E," + knots + "," + course + ",151226,,,A*6C", ts + 30);
        // Uses advance rather than idle, so the SDK threads also process the epoch during these
        // 200 ms.
        advance(200);
    }

    /** Delivered on the calling thread to the registered sensor listeners. */
    public static void feedSensor(int sensorType, float x, float y, float z) {
        SensorManager sm = sensorManager();
        // Returns null for a type not added by addSensors.
        Sensor sensor = sm.getDefaultSensor(sensorType);
        // The event timestamp comes from System.nanoTime, which is real time and not the fake
        // clock that advance steps.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
    }

    /** Moves the fake clock in 20 ms steps, running main and the SDK's handler threads to idle each step. */
    public static void advance(long ms) {
        // For ms=50 the steps are 20, 20 and 10. Math.min trims the last step so the clock moves
        // exactly ms. An ms of zero or less moves nothing.
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, ms - done)));
            // Idling the SDK threads after main in each step lets work that main posted to them
            // finish before the clock moves again.
            idleSdkLoopers();
        }
    }

    public static void idle() {
        // Runs only the main looper, without moving the clock. SDK threads are run only by
        // advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleSdkLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            // Main is skipped because it was just idled. Dead threads are skipped because their
            // looper has quit. The name check limits the idling to the SDK's own threads.
            if (looper != Looper.getMainLooper() && thread.isAlive() && SDK_LOOPERS.contains(thread.getName())) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException ignored) {
                    // the looper quit meanwhile
                }
            }
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** One onStatus call. */
    public static final class Status {
        /**
         * Holds onStatus's int type argument.
         */
        public final int code;
        /**
         * Holds onStatus's String code argument.
         */
        public final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return code + ":" + message;
        }
    }

    /** Records what the SDK delivers; the await methods keep idling main while they wait. */
    public static class Listener implements WzPdrListener {
        /**
         * Copy-on-write lists, because SDK threads may add entries while the test thread iterates
         * them in the await loops.
         */
        public final List<Status> statuses = new CopyOnWriteArrayList<Status>();
        public final List<QxwzLocation> locations = new CopyOnWriteArrayList<QxwzLocation>();

        @Override
        public void onLocation(QxwzLocation location) {
            locations.add(location);
        }

        @Override
        public void onStatus(int type, String code, Object payload) {
            // The payload is not kept.
            statuses.add(new Status(type, code));
        }

        public List<Integer> codes() {
            // Copies by index from a size read first. Entries are only ever added, so every index
            // stays valid.
            Integer[] codes = new Integer[statuses.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = statuses.get(i).code;
            }
            return Arrays.asList(codes);
        }

        /** The first status with this code, waiting up to timeoutMs of real time; null if none. */
        public Status awaitStatus(int code, long timeoutMs) {
            // The deadline is in real milliseconds and the fake clock is never moved here, so a
            // status that needs advance never arrives while waiting. A timeout of 0 still idles
            // and checks once.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                idle();
                for (Status s : statuses) {
                    if (s.code == code) {
                        return s;
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    return null;
                }
                // Sleeps 10 ms between polls so SDK threads can add entries.
                sleep();
            }
        }

        /** The first location matching, waiting up to timeoutMs of real time; null if none. */
        public QxwzLocation awaitLocation(Predicate<QxwzLocation> match, long timeoutMs) {
            // Works like awaitStatus, but tests each location against match. A timeout of 0 checks
            // exactly once.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                idle();
                for (QxwzLocation l : locations) {
                    if (match.test(l)) {
                        return l;
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    return null;
                }
                sleep();
            }
        }

        /** True once at least n locations arrived, waiting up to timeoutMs of real time. */
        public boolean awaitLocations(int n, long timeoutMs) {
            // Counts all locations, including any that arrived before the call.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                idle();
                if (locations.size() >= n) {
                    return true;
                }
                if (System.currentTimeMillis() > deadline) {
                    return false;
                }
                sleep();
            }
        }

        private static void sleep() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
    }
}
