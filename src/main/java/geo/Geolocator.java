package geo;

import android.graphics.Point;

import app.map.ZoomController;

/**
 * Turns UTM positions into map pixels of the top zoom level. The map spans two UTM zones: points
 * in the zone of minUtm count their x from minUtm, points in the zone of maxUtm (if any) from
 * maxUtm, shifted by maxlon + maxlat pixels where that zone starts on the map (the first zone's
 * columns end at maxlon, the "00" columns take the next maxlat pixels). y counts from the northing
 * of minUtm. scaleX / scaleY are metres per pixel (scaleY is negative: north is up).
 */
public class Geolocator {
    public final UtmPoint minUtm;
    public final UtmPoint maxUtm;
    public final float scaleX;
    public final float scaleY;
    public final int maxlon;
    public final int maxlat;
    public final ZoomController model;
    public final ProjectionConfig config;

    public Geolocator(UtmPoint minUtm, UtmPoint maxUtm, float scaleX, float scaleY, int maxlon, int maxlat,
                      ZoomController model) {
        this.minUtm = minUtm;
        this.maxUtm = maxUtm;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.maxlon = maxlon;
        this.maxlat = maxlat;
        this.model = model;
        // The second zone's origin takes maxUtm's easting but minUtm's northing, so y counts from
        // the same line in both zones.
        UtmPoint origin = (maxUtm != null)
                ? new UtmPoint(maxUtm.easting, minUtm.northing, maxUtm.zone)
                : new UtmPoint(minUtm.easting, minUtm.northing, minUtm.zone);
        // With maxlon 4000 and maxlat 200, maxUtm's easting falls at x = 4200.
        this.config = new ProjectionConfig(minUtm, origin, maxlon + maxlat, scaleX, scaleY);
    }

    public ProjectionConfig getConfig() {
        return config;
    }

    /**
     * Map pixel (top zoom level, unscaled) of a UTM position.
     *
     * @throws IllegalArgumentException for a missing or invalid position, or a zone the map does
     *                                  not cover
     */
    public Point toPoint(UtmPoint utm) {
        if (utm == null) {
            throw new IllegalArgumentException("no position");
        }
        if (Float.isNaN(utm.easting) || Float.isNaN(utm.northing)
                || Float.isInfinite(utm.easting) || Float.isInfinite(utm.northing)) {
            throw new IllegalArgumentException("invalid position " + utm);
        }
        float x;
        // The zone of minUtm is tested first, so when both zones are equal, minUtm's easting wins.
        if (utm.zone == minUtm.zone) {
            x = (utm.easting - minUtm.easting) / scaleX;
        } else if (maxUtm != null && utm.zone == maxUtm.zone) {
            x = config.offsetX + (utm.easting - maxUtm.easting) / scaleX;
        } else {
            throw new IllegalArgumentException("zone not on the map: " + utm);
        }
        // Because scaleY is negative, a point 100 m north of minUtm with scaleY -2 gets y = -50.
        float y = (utm.northing - minUtm.northing) / scaleY;
        // The cast truncates toward zero, so -0.7 and 0.7 both become 0.
        return new Point((int) x, (int) y);
    }
}
