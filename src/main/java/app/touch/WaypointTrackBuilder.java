package app.touch;

import android.graphics.Point;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import geo.ProjectionConfig;
import geo.UtmPoint;

/**
 * Builder for the track being recorded, which also attaches waypoints to the segment that was
 * opened last.
 */
public class WaypointTrackBuilder extends PathBuilder {

    public WaypointTrackBuilder(ProjectionConfig projectionConfig, int scale) {
        super(projectionConfig, scale);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean addWayPoint(Waypoint wp, Point screenPoint) {
        // With no segment yet there is no group to hold the waypoint, so it is dropped and false
        // is returned.
        if (groups.isEmpty())
            return false;
        List<MapWaypoint> list = groups.get(groups.size() - 1);
        if (list == null) {
            Log.e("a", "addWayPoint: list == null");
            return false;
        }
        list.add(new MapWaypoint(wp, screenPoint));
        return true;
    }

    /**
     * Fails with fewer than two points. coords is sized up front for every point; addPoint grows
     * it when interpolated points would not fit.
     */
    public boolean loadPoints(UtmPoint[] points, List<Waypoint> waypoints, @SuppressWarnings("unused") int selectedColor, boolean reimportedArchive) {
        if (points.length < 2)
            return false;
        // passaggio in coordinate schermo
        // Each point takes two floats.
        int pages = points.length * 2 / 65536 + 1;
        // One page holds 65536 floats. For example 70000 points give 3 pages, 196608 floats. An
        // existing coords array is kept as it is.
        if (coords == null)
            coords = new float[65536 * pages];
        else
            Log.e("recordingTiledPtsGroup", "allocateNewChunk " + pages + " go to else");
        for (UtmPoint utmPoint : points)
            addPoint(utmPoint, false);
        Point screenPoint = new Point();
        // A waypoint in a zone other than 32 or 33 keeps the x of the previous waypoint, because
        // screenPoint is reused.
        for (Waypoint wp : waypoints) {
            int zone = wp.utm.zone;
            if (zone == 32) {
                screenPoint.x = (int) ((wp.utm.easting - offsetEasting) / scale);
            } else if (zone == 33) {
                screenPoint.x = (int) (offsetX + (wp.utm.easting - originEasting) / scale);
            }
            screenPoint.y = (int) ((wp.utm.northing - originNorthing) / scaleY);
            addWayPoint(wp, screenPoint);
        }
        return true;
    }

    /**
     * Returns the live list of the newest segment, so entries added later show up in it. With no
     * segment it returns an immutable empty list.
     */
    public List<MapWaypoint> currentWayPoints() {
        if (groups.isEmpty())
            return Collections.emptyList();
        return groups.get(groups.size() - 1);
    }
}
