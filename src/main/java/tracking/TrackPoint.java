/*
 * Holds one track point either as latitude, longitude, altitude and date, or as altitude plus
 * easting and northing in coords. Each constructor leaves the other form's fields at 0 or null,
 * while coords always exists.
 */
package tracking;

public class TrackPoint {
    public float latitude;
    public float longitude;
    public float altitude;
    public String date;

    public final geo.UtmPoint coords = new geo.UtmPoint();

    public TrackPoint(float latitude, float longitude, float altitude, String date) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.date = date;
    }

    public TrackPoint(float altitude, float easting, float northing) {
        this.altitude = altitude;
        this.coords.easting = easting;
        this.coords.northing = northing;
    }

    public TrackPoint() {}
}
