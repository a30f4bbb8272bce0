package tracking;

public class TrackPoint {
    public float latitude;
    public float longitude;
    public float altitude;
    public String label;

    public final geo.UtmPoint coords = new geo.UtmPoint();

    /**
     * Only the geographic coordinates are set here; coords stays zero.
     */
    public TrackPoint(float latitude, float longitude, float altitude, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.label = label;
    }

    /**
     * Only altitude and UTM coordinates are set here; latitude and longitude stay zero.
     */
    public TrackPoint(float altitude, float easting, float northing) {
        this.altitude = altitude;
        this.coords.easting = easting;
        this.coords.northing = northing;
    }

    public TrackPoint() {}
}
