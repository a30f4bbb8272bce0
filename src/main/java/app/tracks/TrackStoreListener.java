/*
 * Callbacks TrackDatabase and its load tasks call when tracks, waypoints or recorded points
 * change; deletions are announced before the data is removed.
 */
package app.tracks;

import app.touch.Waypoint;
import geo.UtmPoint;
import tracking.TrackSession;

public interface TrackStoreListener {
    void onTrackAdded(TrackSession track);

    void onTrackDeleted(TrackSession track);

    void onTrackUpdated(TrackSession track);

    void onWaypointAdded(Waypoint wp);

    void onWaypointDeleted(Waypoint wp);

    void onWaypointUpdated(Waypoint wp);

    void onPointAdded(UtmPoint position);
}
