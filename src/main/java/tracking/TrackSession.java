package tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackSession {
    /**
     * Both lists start empty and stay the same objects; only their contents change.
     */
    public final List<TrackPoint> points = new ArrayList<>(0);
    public final boolean embedded;
    public final List<app.touch.Waypoint> waypoints = new ArrayList<>(0);
    public String name;
    public long id;
    public String notes;
    public String date;
    public boolean visible;
    public int color;

    public TrackSession(String name) {
        this.name = name;
        // Sessions made by name alone are not embedded and start with empty notes; date stays
        // null.
        this.embedded = false;
        this.notes = "";
    }

    public TrackSession(long id, String name, String notes, String date, int visible, int embedded, int color, Collection<app.touch.Waypoint> waypoints) {
        this.name = name;
        this.id = id;
        this.notes = notes;
        this.date = date;
        // Flags are stored as ints, and any nonzero value means true.
        this.visible = (visible != 0);
        this.embedded = (embedded != 0);
        this.color = color;
        // waypoints must not be null.
        this.waypoints.addAll(waypoints);
    }
}
