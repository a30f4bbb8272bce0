package tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackSession {
    /**
     * Both lists start empty and stay the same objects; only their contents change.
     */
    public final List<TrackPoint> points = new ArrayList<>(0);
    public final boolean visible;
    public final List<app.touch.Waypoint> mediaItems = new ArrayList<>(0);
    public String name;
    public long timestamp;
    public String notes;
    public String category;
    public boolean published;
    public int status;

    public TrackSession(String name) {
        this.name = name;
        // Sessions made by name alone are not visible and start with empty notes; category stays
        // null.
        this.visible = false;
        this.notes = "";
    }

    public TrackSession(long timestamp, String name, String notes, String category, int published, int visible, int status, Collection<app.touch.Waypoint> mediaItems) {
        this.name = name;
        this.timestamp = timestamp;
        this.notes = notes;
        this.category = category;
        // Flags are stored as ints, and any nonzero value means true.
        this.published = (published != 0);
        this.visible = (visible != 0);
        this.status = status;
        // mediaItems must not be null.
        this.mediaItems.addAll(mediaItems);
    }
}
