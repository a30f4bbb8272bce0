package geo;

/**
 * Converts WGS84 latitude/longitude into UTM coordinates.
 */
public class CoordinateConverter {
    /** The UTM zone of the maps' area (the Alps of north-eastern Italy lie in zones 32 and 33). */
    public static int defaultZone = 32;

    private static final double DEG_TO_RAD = Math.PI / 180.0;
    /** WGS84 semi-major axis in metres. */
    private static final double A = 6378137.0;
    /** WGS84 first eccentricity squared. */
    private static final double E2 = 0.00669438;
    /** WGS84 second eccentricity squared, e² / (1 - e²). */
    private static final double EP2 = E2 / (1.0 - E2);
    /** UTM scale factor on the central meridian. */
    private static final double K0 = 0.9996;

    /**
     * Converts a WGS84 position to UTM, in the zone of its longitude (with the Norway and
     * Svalbard exceptions). Southern latitudes get the 10 000 000 m false northing.
     */
    public static UtmPoint toUtm(double lat, double lon) {
        // normalize the longitude to -180 ... 180
        double lonNorm = lon + 180.0;
        // Gives a value in -180 ... 180. For 190: 370 - 360 - 180 = -170.
        lonNorm = lonNorm - Math.floor(lonNorm / 360.0) * 360.0 - 180.0;

        // Zones are 6 degrees wide from -180. For 11.5: (191.5 / 6) = 31.9, truncated to 31, plus
        // 1 gives zone 32.
        int zone = (int) ((lonNorm + 180.0) / 6.0) + 1;
        if (zone > 60) {
            zone = 60;
        }
        // South-western Norway belongs to zone 32, which is widened west to 3 degrees east.
        if (lat >= 56.0 && lat < 64.0 && lonNorm >= 3.0 && lonNorm < 12.0) {
            zone = 32;
        }
        // On Svalbard, zones 32, 34 and 36 are not used; the odd zones are widened instead.
        if (lat >= 72.0 && lat < 84.0) {
            if (lonNorm >= 0.0 && lonNorm < 9.0) {
                zone = 31;
            } else if (lonNorm >= 9.0 && lonNorm < 21.0) {
                zone = 33;
            } else if (lonNorm >= 21.0 && lonNorm < 33.0) {
                zone = 35;
            } else if (lonNorm >= 33.0 && lonNorm < 42.0) {
                zone = 37;
            }
        }
        // Zone 32 gives (31 * 6 - 180 + 3) = 9 degrees east.
        double centralMeridian = ((zone - 1) * 6 - 180 + 3) * DEG_TO_RAD;

        double latRad = lat * DEG_TO_RAD;
        double sinLat = Math.sin(latRad);
        double cosLat = Math.cos(latRad);
        double tanLat = Math.tan(latRad);

        // radius of curvature in the prime vertical
        double n = A / Math.sqrt(1.0 - E2 * sinLat * sinLat);
        double t = tanLat * tanLat;
        double c = EP2 * cosLat * cosLat;
        // Longitude from the central meridian in radians, times cos(lat), the variable of the
        // series below.
        double a = (lonNorm * DEG_TO_RAD - centralMeridian) * cosLat;

        // meridian arc length from the equator
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        double m = A * ((1.0 - E2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * latRad
                - (3.0 * E2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * Math.sin(2.0 * latRad)
                + (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * Math.sin(4.0 * latRad)
                - (35.0 * e6 / 3072.0) * Math.sin(6.0 * latRad));

        double easting = K0 * n * (a
                + (1.0 - t + c) * a * a * a / 6.0
                + (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * EP2) * a * a * a * a * a / 120.0)
                + 500000.0;
        double northing = K0 * (m + n * tanLat * (a * a / 2.0
                + (5.0 - t + 9.0 * c + 4.0 * c * c) * a * a * a * a / 24.0
                + (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * EP2) * a * a * a * a * a * a / 720.0));
        // The false northing keeps southern northings positive.
        if (lat < 0.0) {
            northing += 10000000.0;
        }
        // The exceptions above can set a zone whose central meridian is not the nearest one; the
        // series uses the chosen zone.
        return new UtmPoint((float) easting, (float) northing, zone);
    }
}
