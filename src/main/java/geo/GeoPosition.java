package geo;

/**
 * A place on the earth: WGS84 degrees and metres above sea level.
 */
public class GeoPosition {
    public double latitude;
    public double longitude;
    public double altitude;

    /**
     * Values are stored as given, with no range check or normalisation.
     */
    public GeoPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
