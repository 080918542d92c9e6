/*
 * Shifts a latitude and longitude by an offset built from two trigonometric polynomials, and
 * leaves points outside a fixed box unchanged. wgsToGcj02 is the entry point. transformLat and
 * transformLng produce raw offsets from coordinates centred on longitude 105 and latitude 35, and
 * these offsets are then scaled into degrees with ee and a.
 */
package com.syvonix.mop.plugins.location;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CoordinateConverter {
    static {
        new Companion(null);
    }

    private static final double ee = 0.00669342162296594323;
    private static final double pi = 3.1415926535897931;
    private static final double a = 6378245.0;

    private final boolean isOutOfChina(double lat, double lng) {
        // Points on the box edges count as inside: longitude 72.004 to 137.8347 and latitude
        // 0.8293 to 55.8271; for example, latitude 60 returns true.
        return (lng < 72.004 || lng > 137.8347) || (lat < 0.8293 || lat > 55.8271);
    }

    public final double transformLat(double x, double y) {
        return -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x)) + (20.0 * Math.sin(6.0 * x * pi)
                + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
    }

    public final double transformLng(double x, double y) {
        return 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x)) + (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0 +
                (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0 +
                (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
    }

    public final Coordinate wgsToGcj02(double lat, double lng) {
        if (isOutOfChina(lat, lng)) return new Coordinate(lat, lng);
        // Both functions take x as the longitude offset and y as the latitude offset, so lng 116,
        // lat 40 passes x 11 and y 5.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The longitude scale divides by cos(radLat), so the same raw offset moves longitude more
        // at higher latitudes; latitude uses a term built from magic and its root instead.
        dLng = dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * pi);
        dLat = dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        return new Coordinate(lat + dLat, lng + dLng);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
