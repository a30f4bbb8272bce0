package geo;

/**
 * A UTM position on the WGS84 ellipsoid: easting and northing in metres and the longitude zone.
 */
public class UtmPoint {
    /**
     * A float steps in half metres at northings near five million metres.
     */
    public float easting;
    public float northing;
    public int zone;

    /**
     * Zone 0 here is never a toUtm result, which always has zones 1 to 60.
     */
    public UtmPoint() {
    }

    public UtmPoint(float easting, float northing, int zone) {
        this.easting = easting;
        this.northing = northing;
        this.zone = zone;
    }

    @Override
    public String toString() {
        return "UtmPoint[zone=" + zone + ", easting=" + easting + ", northing=" + northing + "]";
    }
}
