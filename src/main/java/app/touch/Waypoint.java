package app.touch;

import geo.UtmPoint;

/**
 * A saved point of interest: one row of the waypoints table. Plain mutable data; equality is
 * identity, so lists remove the very object they hold.
 */
public class Waypoint {
    /** Row id (_id); set after the insert. */
    public long id;
    public String name;
    public String descr;
    /** Icon index, 0..21. */
    public int image;
    public float latitude;
    public float longitude;
    public UtmPoint utm;
    public float altitude;
    /** Shown on the map (column show). */
    public boolean visible;
    /** Embedded waypoints are hidden from the lists. */
    public boolean embedded;
    /** Row id of the owning track, -1 for a loose waypoint. */
    public long trackId = -1;
    /** ISO-8601 time, written as the GPX time. */
    public String date;

    /**
     * Fields keep Java defaults: visible and embedded false, strings and utm null. Only trackId
     * starts at -1.
     */
    public Waypoint() {
    }

    /**
     * Argument order puts utm before trackId and visible before embedded. Altitude is not taken
     * and stays 0 until setAltitude.
     */
    public Waypoint(long id, String name, String descr, int image, float latitude, float longitude,
            UtmPoint utm, long trackId, boolean visible, boolean embedded, String date) {
        this.id = id;
        this.name = name;
        this.descr = descr;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
        this.utm = utm;
        this.trackId = trackId;
        this.visible = visible;
        this.embedded = embedded;
        this.date = date;
    }

    public void setLabel(String name) {
        this.name = name;
    }

    public void setNote(String descr) {
        this.descr = descr;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setUtmPoint(UtmPoint utm) {
        this.utm = utm;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setChecked(boolean visible) {
        this.visible = visible;
    }

    /**
     * Stores the icon index as given, with no range check. The WaypointIcons arrays hold 22
     * entries, indexes 0..21.
     */
    public void setTypefabric(int image) {
        this.image = image;
    }

    public void setFixTimeFormatted(String date) {
        this.date = date;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    @Override
    public String toString() {
        return "Waypoint " + id + " '" + name + "' " + latitude + ", " + longitude + " " + utm
                + " track " + trackId;
    }
}
