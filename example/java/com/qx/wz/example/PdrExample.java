/*
 * Replays a recorded track through the PDR SDK inside a Robolectric-hosted Android and prints
 * every location and status the SDK reports. main copies the arguments into system properties,
 * starts a local cloud server from an apps properties file and runs Host through JUnitCore.
 * Host.run points the SDK at that server and starts a session. It waits for the started status,
 * then feeds each track line in time order as NMEA, fixes or sensor samples before closing. The
 * exit status is 0 only if the run passed.
 */
package com.qx.wz.example;

import android.hardware.Sensor;

import com.qx.wz.location.model.WZConfig;
import com.qx.wz.pdr.QxwzInitParam;
import com.qx.wz.pdr.QxwzLocation;
import com.qx.wz.pdr.TestHost;
import com.qx.wz.pdr.WzPdrFactory;
import com.qx.wz.pdr.WzPdrManager;
import com.qx.wz.pdr.WzPdrStatus;
import com.qx.wz.stubs.server.StubCloudServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a PDR session on a track file as an app does, with Robolectric as the Android host.
 * Arguments: track appKey secret debug [apps.properties]. Track lines (ms from the track's start):
 * {@code <ms> NMEA <sentence>}, {@code <ms> ACC|MAG|GYR <x> <y> <z>}; blank lines and # comments
 * are skipped. Each GGA with a fix also gives the "gps" Location a receiver gives the system.
 */
public final class PdrExample {

    /**
     * Needs at least four arguments; fewer throw ArrayIndexOutOfBoundsException before anything
     * starts.
     */
    public static void main(String[] args) throws Exception {
        String[] names = { "track", "appKey", "secret", "debug" };
        for (int i = 0; i < names.length; i++) {
            // System properties carry the arguments because JUnitCore builds Host itself and
            // passes it nothing; the keys become example.track, example.appKey, example.secret and
            // example.debug.
            System.setProperty("example." + names[i], args[i]);
        }
        Result result;
        // the stand-in cloud server the SDK calls at WZConfig.primaryHost:8000
        try (StubCloudServer server = StubCloudServer.start(Paths.get(args.length > 4 ? args[4] : "example/apps.properties"))) {
            // Robolectric hosts Android only under its JUnit runner
            result = new JUnitCore().run(Host.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // the SDK's handler threads do not end by themselves
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app: feeds the track through the framework and prints what the SDK reports. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Host {

        @Test
        public void run() throws Exception {
            // Set before the manager exists so the SDK reaches the server that main started on
            // this machine.
            WZConfig.primaryHost = "127.0.0.1";
            TestHost.bindLocationService();
            TestHost.addSensors();
            TestHost.Listener listener = new TestHost.Listener() {
                @Override
                public void onLocation(QxwzLocation l) {
                    super.onLocation(l);
                    System.out.println("location time=" + l.getTimeStamp() + " lat=" + l.getLatitude() + " lon=" + l.getLongitude()
                            + " steps=" + l.getStep() + " distance=" + l.getStepDistance() + " speed=" + l.getStepSpeed() + " posFlag=" + l.getPostFlag());
                }

                @Override
                public void onStatus(int type, String code, Object payload) {
                    super.onStatus(type, code, payload);
                    System.out.println("status " + type + " " + code);
                }
            };
            WzPdrManager manager = WzPdrFactory.getWzPdrManager(new QxwzInitParam(TestHost.app(),
                    System.getProperty("example.appKey"), System.getProperty("example.secret"), "example-device", "phone"));
            manager.setDebugMode(Boolean.parseBoolean(System.getProperty("example.debug")));
            manager.requestUpdate(listener, null);
            // A null from awaitStatus means the started code did not arrive within 30000; the run
            // then fails and main exits with 1.
            if (listener.awaitStatus(WzPdrStatus.QXWZ_STATUS_PDR_STARTED_SUCCESS.getCode(), 30000) == null) {
                throw new IllegalStateException("PDR did not start");
            }

            long now = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("example.track")), StandardCharsets.UTF_8)) {
                // Splitting on whitespace turns a blank line into a single empty field, which the
                // check below skips; an NMEA sentence must contain no spaces, as only its first
                // token is passed on.
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                long t = Long.parseLong(f[0]);
                // Advances by the gap since the latest time seen: lines at 0, 100 and 250 give 0,
                // 100 and 150.
                TestHost.advance(t - now);
                // now never goes back, so a line stamped earlier than one already seen does not
                // rewind the base of the next gap.
                now = Math.max(now, t);
                if (f[1].equals("NMEA")) {
                    feedNmea(f[2], t);
                } else {
                    // Any tag other than ACC or MAG is fed as a gyroscope sample.
                    int type = f[1].equals("ACC") ? Sensor.TYPE_ACCELEROMETER : f[1].equals("MAG") ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_GYROSCOPE;
                    TestHost.feedSensor(type, Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4]));
                }
            }
            TestHost.advance(1000);

            // close reports 8011 to the listeners it still holds, then drops them
            manager.close();
            manager.removeUpdate(listener);
            TestHost.idle();
        }

        /** The receiver's position from a GGA with a fix as a "gps" Location, then the sentence itself. */
        private static void feedNmea(String sentence, long t) {
            String[] g = sentence.split(",");
            // GGA fields 2 to 6 are latitude, N/S, longitude, E/W and fix quality; a position is
            // fed only when all are present and the quality is not 0.
            if (g.length > 6 && g[0].endsWith("GGA") && !g[2].isEmpty() && !g[4].isEmpty() && !g[6].isEmpty() && !g[6].equals("0")) {
                TestHost.feedFix(degrees(g[2], g[3].equals("S")), degrees(g[4], g[5].equals("W")), t);
            }
            TestHost.feedNmea(sentence, t);
        }

        /** ddmm.mmmm (or dddmm.mmmm) to signed degrees. */
        private static double degrees(String value, boolean negative) {
            double v = Double.parseDouble(value);
            // Degrees are the part above the last two integer digits, and the rest is minutes:
            // 3114.5678 gives 31 + 14.5678 / 60, about 31.24280, and 12128.1234 gives about
            // 121.46872.
            double deg = Math.floor(v / 100) + (v % 100) / 60;
            return negative ? -deg : deg;
        }
    }
}
