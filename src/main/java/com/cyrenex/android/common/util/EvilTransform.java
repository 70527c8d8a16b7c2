/*
 * Shifts WGS84 coordinates to GCJ02 by adding latitude and longitude offsets from two
 * polynomial-and-sine series, evaluated relative to 35°N, 105°E. The series give offsets in
 * metres, and transform turns them into degrees with the ellipsoid below. It writes the result
 * into a copy of the input Location so the other fields carry over. transformPopLocation applies
 * the same shift to a POPLocation and to the location it keeps as its original.
 */
package com.cyrenex.android.common.util;

import android.location.Location;

import com.cyrenex.android.common.vo.POPLocation;

public class EvilTransform {
    private static double pi = Math.PI;
    /*
     * Krasovsky1940
     *
     * a = 6378245.0, 1/f = 298.3
     * b = a * (1 - f)
     * ee = (a^2 - b^2) / a^2
     */
    private static double semiMajorAxis = 6378245.0;  //semi-major or equatorial radius
    private static double eccentricitySquared =  0.00669342162296594323;

    public static Location transform(Location location) {
        return transform(location.getLatitude(), location.getLongitude(), location);
    }

    public static POPLocation transformPopLocation(POPLocation location){
        // The clone receives the shifted coordinates, and the original location held by the clone
        // is shifted in place.
        POPLocation pl = (POPLocation) location.clone();
        Location nl = EvilTransform.transform(pl);
        pl.setLatitude(nl.getLatitude());
        pl.setLongitude(nl.getLongitude());
        if (location.getOriginalLocation() !=null) {
            Location original = pl.getOriginalLocation();
            Location newLocation = EvilTransform.transform(original);
            original.setLatitude(newLocation.getLatitude());
            original.setLongitude(newLocation.getLongitude());
        }
        return pl;
    }

    /**
     * 坐标转换WGS84到GCJ02
     */
    public static Location transform(double wgLat, double wgLon) {
        return transform(wgLat, wgLon, null);
    }

    /**
     * 坐标转换WGS84到GCJ02
     */
    public static Location transform(double wgLat, double wgLon, Location inputLocation) {
        Location outLocation;

        if (inputLocation != null) {
            // Copying the input keeps fields such as time, accuracy and provider; without an input
            // a bare Location is made.
            outLocation = new Location(inputLocation);
        } else {
            outLocation = new Location("EvilTransform");
        }

        if (outOfChina(wgLat, wgLon)) {
            outLocation.setLatitude(wgLat);
            outLocation.setLongitude(wgLon);
            return outLocation;
        }
        // At 35°N, 105°E both arguments are 0, so every sine and root term vanishes and the series
        // give -100 and 300.
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Metres become degrees here. dLat is divided by the meridian radius
        // a(1-e²)/(1-e²sin²φ)^1.5 times π/180, and dLon by the prime-vertical radius
        // a/√(1-e²sin²φ) times cos φ·π/180. At 35°N the -100 and 300 above become about -0.0009°
        // and +0.0033°.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = wgLat + dLat;
        double mgLon = wgLon + dLon;

        outLocation.setLatitude(mgLat);
        outLocation.setLongitude(mgLon);

        return outLocation;
    }

    /**
     * 判断是否在国内，不在国内则不做偏移（当前始终视为在国内）
     */
    static boolean outOfChina(double lat, double lon) {
        return false;
    }

    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;

    }
}
