/*
 * Holds the drawn layers of one track, one TrackPointView per segment built by a PathBuilder, and
 * applies waypoint changes, refreshes and viewport updates to them. TrackManagerView creates a
 * group from a finished builder, or starts it empty and fills it with createSprite while
 * recording. refreshLast relies on the newest segment being the last layer. The zoom field keeps
 * the last level passed to any update method.
 */
package app.touch;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tracking.TrackSession;

public class TrackGroup {

    public final Context context;
    public final List<TrackPointView> layers;
    public final TrackSession track;
    public float zoom = 0;

    public TrackGroup(Context context, TrackSession track) {
        this.context = context;
        this.track = track;
        layers = new ArrayList<TrackPointView>();
    }

    public TrackGroup(Context context, TrackSession track, PathBuilder trackBuilder) {
        this.context = context;
        this.track = track;
        // addSegment adds one waypoint list per segment, so the index pairs each segment with its
        // own group, and all layers share the builder's coords array.
        int stride = trackBuilder.segments.size();
        layers = new ArrayList<TrackPointView>(stride);
        int index = 0;
        for (TrackSegment trackSegment : trackBuilder.segments) {
            layers.add(new TrackPointView(context, track, trackSegment, trackBuilder.coords, trackBuilder.groups.get(index++)));
        }
    }

    /**
     * Appended at the end, which is the layer refreshLast refreshes.
     */
    public TrackPointView createSprite(float[] coords, TrackSegment currentSegment, List<MapWaypoint> waypoints) {
        TrackPointView view = new TrackPointView(context, track, currentSegment, coords, waypoints);
        layers.add(view);
        return view;
    }

    public boolean changeWaypoint(Waypoint wp) {
        boolean result = false;
        // Stops at the first waypoint with a matching id, copies its name, image and visibility,
        // and redraws only that layer.
        for (TrackPointView view : layers) {
            for (MapWaypoint mapWaypoint : view.points)
                if (mapWaypoint.id == wp.id) {
                    mapWaypoint.title = wp.name;
                    mapWaypoint.category = wp.image;
                    mapWaypoint.visible = wp.visible;
                    view.invalidate();
                    result = true;
                    break;
                }
            if (result)
                break;
        }
        if (result)
            Log.e("e", "changedWaypoint: " + wp.id);
        return result;
    }

    public void refreshLast() {
        // Requires at least one layer; an empty list throws IndexOutOfBoundsException.
        layers.get(layers.size() - 1).refresh();
    }

    public void refreshAll() {
        for (TrackPointView layer : layers) {
            layer.refresh();
        }
    }

    public boolean removeWaypoint(Waypoint wp) {
        boolean result = false;
        for (TrackPointView view : layers) {
            for (MapWaypoint mapWaypoint : view.points) {
                Log.e(TrackPointView.TAG, "removeWaypoint->sprite.id: " + mapWaypoint.id);
                if (mapWaypoint.id == wp.id) {
                    // The break right after the removal ends the for-each, so iteration over the
                    // changed list does not go on.
                    view.points.remove(mapWaypoint);
                    view.invalidate();
                    result = true;
                    break;
                }
            }
            if (result)
                break;
        }
        if (result)
            Log.e("e", "removeWaypoint: " + wp.id);
        return result;
    }

    public void updateBounds(RectF bounds, double zoomLevel) {
        zoom = (float) zoomLevel;
        // Bounds are updated only for visible tracks, although the zoom is always stored.
        if (!track.visible)
            return;
        for (TrackPointView layer : layers)
            layer.updateBounds(bounds, zoom);
    }

    public void updateAndInvalidate(RectF bounds, double zoomLevel) {
        zoom = (float) zoomLevel;
        for (TrackPointView layer : layers) {
            // Unlike updateBounds, this ignores track visibility and redraws every layer.
            layer.updateBounds(bounds, zoom);
            layer.invalidate();
        }
    }

    public void updateIntersections(RectF bounds, double zoomLevel) {
        zoom = (float) zoomLevel;
        for (TrackPointView layer : layers) {
            layer.scale = zoom;
            layer.setScale(layer.scale);
            // A layer is rebuilt only when its bounds meet the given rectangle; every layer is
            // redrawn either way.
            boolean intersect = RectF.intersects(layer.bounds, bounds);
            layer.inView = intersect;
            if (layer.inView) {
                layer.rebuild();
                layer.invalidate();
            }
            layer.invalidate();
        }
    }
}
