/*
 * Map layer that shows saved tracks, the track being recorded and standalone waypoints, driven by
 * callbacks from the zoom controller and the track store. Saved tracks are converted on a
 * background task into a TrackGroup of TrackPointView children, kept in trackGroups by track id.
 * The recording lives apart in currentRecording and currentGroup until stopTrackRecording moves
 * its group into trackGroups. Viewport and zoom are shared state: onBoundsChanged and
 * onScaleChanged set them, and updateLayers pushes them to every group and to the waypoint
 * overlay. startRecording precedes a recording, and geolocator must be set before points,
 * waypoints or tracks arrive.
 */
package app.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;

import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;
import java.util.List;

import app.map.OnBoundsChangedListener;
import app.map.ZoomController;
import app.map.ZoomListener;
import app.map.view.BaseMapView;
import app.tracks.DataStore;
import app.tracks.TrackDatabase;
import app.tracks.TrackStoreListener;
import geo.UtmPoint;
import hotspot.HotSpotList;
import geo.Geolocator;
import reporting.ErrorReporter;
import tracking.TrackSession;

public class TrackManagerView extends BaseMapView implements ZoomListener, OnBoundsChangedListener, TrackStoreListener {
    public static final String TAG = TrackManagerView.class.getSimpleName();

    /**
     * Saved tracks by id; the group being recorded is held in currentGroup instead, until
     * stopTrackRecording puts it here.
     */
    public final LongSparseArray<TrackGroup> trackGroups;
    public final DataStore dataProvider;
    /**
     * Visible map rectangle, filled by onBoundsChanged; it starts empty, so layers meet nothing
     * until a bounds change passes the 100 pixel filter.
     */
    public final RectF viewport = new RectF(0, 0, 0, 0);
    public double zoom = 1.0f;
    /**
     * Edges last accepted by onBoundsChanged, used to skip small moves.
     */
    public int lastLeft = 0, lastTop = 0, lastRight = 0, lastBottom = 0;
    public WaypointTrackBuilder currentRecording = null;
    public TrackGroup currentGroup = null;
    public Geolocator geolocator;
    public WayPointOverlay waypointOverlay;

    public TrackManagerView(Context context, ZoomController zoomController, TouchHandler touchHandler, HotSpotList hotSpotList, DataStore dataProvider) {
        super(context);
        trackGroups = new LongSparseArray<TrackGroup>();
        this.dataProvider = dataProvider;
        // A fresh ListIterator sits at position 0, so this view is inserted at the front of the
        // zoom listener list.
        zoomController.listeners.listIterator().add(this);
        zoomController.boundsListeners.add(this);
        Resources resources = getResources();
        // Each colour of track_colors becomes a TrackColor keyed by its absolute value, the same
        // key onTrackUpdated computes from this array.
        TypedArray arrayColors = resources.obtainTypedArray(R.array.track_colors);
        int length = arrayColors.length();
        int[] trackColors = new int[length];
        for (int i = 0; i < trackColors.length; i++)
            trackColors[i] = arrayColors.getColor(i, 0);
        // Stroke size is 5 by default, 7 on large screens, and 5 + 2 = 7 on extra large ones.
        int size = 5;
        int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            size = 7;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            size += 2;
        }
        // Colours, colour map, bitmaps and anchors are static on TrackPointView, so every layer of
        // every track shares them and a new TrackManagerView replaces them.
        TrackPointView.colors = trackColors;
        TrackPointView.colorMap = new SparseArray<TrackColor>();
        for (int trackColor : TrackPointView.colors) {
            TrackPointView.colorMap.put(Math.abs(trackColor), TrackPointView.createColor(trackColor, size));
        }
        arrayColors.recycle();
        // When the icons fail to load no overlay is created and waypointOverlay stays null.
        if (MapWaypoint.loadIcons(resources)) {
            waypointOverlay = new WayPointOverlay(getContext(), MapWaypoint.getBitmaps(), MapWaypoint.anchorX, MapWaypoint.anchorY, touchHandler, hotSpotList);
            addView(waypointOverlay);
        } else
            Log.e(TAG, "waypoint decoding error");
        TrackPointView.bitmaps = MapWaypoint.getBitmaps();
        TrackPointView.anchorX = MapWaypoint.anchorX;
        TrackPointView.anchorY = MapWaypoint.anchorY;
        setId(R.id.track_manager);
    }

    @Override
    public void onWaypointUpdated(Waypoint wp) {
        boolean found = false;
        // A trackId of -1 marks a waypoint on no track, kept in the overlay; others live in the
        // layers of their track's group.
        if (wp.trackId == -1) {
            for (MapWaypoint mapWaypoint : waypointOverlay.waypoints)
                if (mapWaypoint.id == wp.id) {
                    mapWaypoint.title = wp.name;
                    mapWaypoint.category = wp.image;
                    mapWaypoint.visible = wp.visible;
                    waypointOverlay.invalidate();
                    found = true;
                    break;
                }
        } else {
            TrackGroup group = trackGroups.get(wp.trackId);
            if (group != null)
                found = group.changeWaypoint(wp);
        }
        // The recording's group is not in trackGroups until stopTrackRecording, so a waypoint of
        // the recorded track is tried there when no saved group held it.
        if (!found && currentGroup != null) {
            if (wp.trackId == currentGroup.track.id)
                currentGroup.changeWaypoint(wp);
        }
    }

    @Override
    public void onWaypointDeleted(Waypoint wp) {
        boolean found = false;
        if (wp.trackId == -1) {
            for (MapWaypoint mapWaypoint : waypointOverlay.waypoints)
                if (mapWaypoint.id == wp.id) {
                    found = waypointOverlay.waypoints.remove(mapWaypoint);
                    waypointOverlay.invalidate();
                    break;
                }
        } else {
            TrackGroup group = trackGroups.get(wp.trackId);
            if (group != null)
                group.removeWaypoint(wp);
        }
        // The result of group.removeWaypoint is not kept, so for track waypoints found stays false
        // and the recording group is also tried when its track id matches.
        if (!found && currentGroup != null) {
            if (wp.trackId == currentGroup.track.id)
                currentGroup.removeWaypoint(wp);
        }
    }

    @Override
    public void onTrackDeleted(TrackSession trackSession) {
        int count = getChildCount();
        long id = trackSession.id;
        // Matching children are gathered first and removed after the scan, since removeView inside
        // the index loop would shift later children and shrink the count.
        ArrayList<View> list = new ArrayList<View>(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof TrackPointView) {
                TrackPointView trackPointView = (TrackPointView) child;
                if (trackPointView.getTrackId() == id) {
                    list.add(child);
                }
            }
        }
        for (View view : list) {
            removeView(view);
        }
        trackGroups.remove(id);
    }

    @Override
    public void onScaleChanged(double v) {
        // Stored before updateLayers reads it.
        zoom = v;
        updateLayers();
    }

    @Override
    public void onLevelChanged(int oldLevel, int newLevel) {
    }

    @Override
    public void onTrackUpdated(TrackSession trackSession) {
        TrackGroup trackGroup = trackGroups.get(trackSession.id);
        if (trackGroup != null) {
            for (TrackPointView layer : trackGroup.layers) {
                // trackSession.color indexes the colours array; its absolute value is the key the
                // constructor used for colorMap.
                layer.color = TrackPointView.colorMap.get(Math.abs(TrackPointView.colors[trackSession.color]));
            }
            // A track ticked again is laid out for where the map is now.
            trackGroup.updateAndInvalidate(viewport, zoom);
        }
    }

    @Override
    public void onPointAdded(UtmPoint utmPoint) {
        // The first point after startRecording rebuilds the store's current track, with the points
        // stored so far, into currentRecording and currentGroup.
        if (!loaded)
            loadRecordedTrack(((TrackDatabase) dataProvider).currentTrack);
        // The true flag is only logged by addPoint; a split comes from a zone change. Result 1 is
        // the first point, 2 a point that only grows the current segment, 3 a new segment; 0
        // redraws nothing.
        int result = currentRecording.addPoint(utmPoint, true);
        switch (result) {
            // A new segment gets its own layer over the recording's coords, inserted at index 0 so
            // it is drawn beneath the other children.
            case 1: {
                TrackPointView sprite = currentGroup.createSprite(currentRecording.coords, currentRecording.currentSegment, currentRecording.currentWayPoints());
                currentGroup.refreshLast();
                currentGroup.updateIntersections(viewport, zoom);
                addView(sprite, 0);
            }
            break;
            case 2: {
                // The point only grew the last segment, so just the last layer is refreshed.
                currentGroup.refreshLast();
                currentGroup.updateIntersections(viewport, zoom);
            }
            break;
            case 3: {
                TrackPointView sprite = currentGroup.createSprite(currentRecording.coords, currentRecording.currentSegment, currentRecording.currentWayPoints());
                currentGroup.refreshLast();
                currentGroup.updateIntersections(viewport, zoom);
                addView(sprite, 0);
            }
            break;
        }
    }

    @Override
    public void onWaypointAdded(Waypoint wp) {
        Point screenPoint;
        try {
            // toPoint may throw for a UTM point it cannot map; the failure is reported with the
            // point's text and the waypoint is dropped.
            screenPoint = geolocator.toPoint(wp.utm);
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance().report(new IllegalArgumentException(String.valueOf(wp.utm), e));
            return;
        }
        // While recording, the waypoint joins the group of the newest segment; otherwise it
        // becomes a standalone overlay waypoint.
        if (currentRecording != null) {
            currentRecording.addWayPoint(wp, screenPoint);
            currentGroup.updateIntersections(viewport, zoom);
        } else {
            waypointOverlay.addWaypoint(new MapWaypoint(wp, screenPoint));
            waypointOverlay.invalidate();
        }
    }

    /**
     * Whether the recording has been rebuilt from the store since startRecording; onPointAdded
     * checks it.
     */
    public boolean loaded = false;

    /**
     * A new recording starts: the next point loads the store's current track and opens its
     * layers.
     */
    public void startRecording() {
        loaded = false;
        currentRecording = null;
        currentGroup = null;
    }

    /**
     * The recording ends: its layers stay on the map as a saved track, keyed by the track id,
     * and the track joins the store's track list. Returns the track id, or -1 when no track was
     * being recorded.
     */
    public long stopTrackRecording() {
        TrackDatabase store = (TrackDatabase) dataProvider;
        // Falls back to the store's current track when recording started but no point has arrived
        // yet.
        TrackSession track = (currentGroup != null) ? currentGroup.track : store.currentTrack;
        long trackId = -1;
        if (track != null) {
            trackId = track.id;
            if (currentGroup != null) {
                // A reload during the recording may have stored a second set of layers.
                TrackGroup previous = trackGroups.get(trackId);
                if (previous != null && previous != currentGroup) {
                    for (TrackPointView layer : previous.layers) removeView(layer);
                }
                trackGroups.put(trackId, currentGroup);
            }
            if (store.tracks != null) {
                // The store lists the recording's own track, the one its layers draw.
                int index = store.tracks.indexOf(store.findTrack(trackId));
                // Replaces the listed entry with this id, or appends the track when none is
                // listed.
                if (index < 0) store.tracks.add(track); else store.tracks.set(index, track);
            }
            if (store.currentTrack == track) {
                store.currentTrack = null;
            }
        }
        currentRecording = null;
        currentGroup = null;
        loaded = false;
        return trackId;
    }

    public void loadRecordedTrack(TrackSession track) {
        UtmPoint[] points = ((TrackDatabase) dataProvider).loadCoordinates(track);
        // With tolerance 1024 a point joins the current segment only if it lies inside it or the
        // enlarged box stays within 1024 by 1024; the 1024 given to loadPoints is its unused
        // colour argument.
        currentRecording = new WaypointTrackBuilder(geolocator.getConfig(), 1024);
        if (currentRecording.loadPoints(points, track.waypoints, 1024, true)) {
            currentGroup = new TrackGroup(getContext(), track, currentRecording);
            for (TrackPointView layer : currentGroup.layers) {
                addView(layer, 0);
            }
            currentGroup.refreshAll();
            currentGroup.updateIntersections(viewport, zoom);
        } else {
            ErrorReporter.getInstance().report(new Exception("Cannot recreate recording track"));
            currentGroup = new TrackGroup(getContext(), track);
        }
        // Set in both branches so later points append instead of reloading.
        loaded = true;
    }

    public LongSparseArray<TrackGroup> getTrackGroupsList() {
        return (trackGroups);
    }


    /**
     * Pushes the shared viewport and zoom to the recording group, to each saved group (only
     * visible ones take the bounds) and to the waypoint overlay.
     */
    public final void updateLayers() {
        if (currentGroup != null) {
            currentGroup.updateBounds(viewport, zoom);
        }
        int size = trackGroups.size();
        for (int i = 0; i < size; i++) {
            long keyAt = trackGroups.keyAt(i);
            TrackGroup trackGroup = trackGroups.get(keyAt);
            trackGroup.updateBounds(viewport, zoom);
        }
        MapWaypoint.updateScale(zoom);
        WayPointOverlay wayPointOverlay = waypointOverlay;
        // No overlay when the waypoint icons could not be loaded.
        if (wayPointOverlay == null) return;
        RectF viewport = this.viewport;
        double zoom = this.zoom;
        wayPointOverlay.zoom = (float) zoom;
        // The overlay works in unscaled units: at zoom 2 a viewport left edge of 2000 becomes
        // 1000.
        wayPointOverlay.bounds.left = viewport.left / (float) zoom;
        wayPointOverlay.bounds.right = viewport.right / (float) zoom;
        wayPointOverlay.bounds.top = viewport.top / (float) zoom;
        wayPointOverlay.bounds.bottom = viewport.bottom / (float) zoom;
        wayPointOverlay.invalidate();

    }

    @Override
    public void onTrackAdded(TrackSession trackSession) {
        // AsyncTask reads the coordinates off the UI thread and runs onPostExecute, which builds
        // the views, on the UI thread.
        new ConvertTrackTask(trackSession).execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class ConvertTrackTask extends AsyncTask<Void, Void, UtmPoint[]> {
        public final TrackSession track;

        public ConvertTrackTask(TrackSession track) {
            this.track = track;
        }

        @Override
        protected UtmPoint[] doInBackground(Void... voids) {
            return ((TrackDatabase) dataProvider).loadCoordinates(track);
        }

        @Override
        protected void onPostExecute(UtmPoint[] points) {
            TrackSession trackSession = track;
            PathBuilder pathBuilder = new PathBuilder(geolocator.getConfig(), 1024);
            List<Waypoint> mediaItems = trackSession.waypoints;
            boolean ok = true;
            // projectPoint divides by both scales, so with either at zero the track is not drawn.
            if (pathBuilder.scale == 0 || pathBuilder.scaleY == 0) {
                ok = false;
                Log.w("convertOpt", "geolocator not set");
            } else if (points.length < 2) {
                ok = false;
                Log.w("convertOpt", "too few points: " + points.length);
            } else {
                // passaggio in coordinate schermo
                int index = 0;
                // Extra room for interpolated points. addPoint grows this array only when a point
                // and its interpolated points would not fit.
                pathBuilder.coords = new float[65536 + points.length * 2];
                // The first point is stored raw as a one-point segment and sets lastZone, so each
                // addPoint in the loop compares zones from it.
                UtmPoint utmPoint = points[index++];
                Point p = new Point();
                pathBuilder.projectPoint(utmPoint, p);
                pathBuilder.addRawPoint(p.x, p.y);
                pathBuilder.lastZone = utmPoint.zone;
                for (; index < points.length; index++) {
                    UtmPoint p2 = points[index];
                    pathBuilder.projectPoint(p2, p);
                    // A 0 result abandons the whole track; no layers are built for it.
                    int result = pathBuilder.addPoint(p2, false);
                    if (result == 0) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    int i;
                    // describeObject only calls toString on each segment.
                    for (i = 0; i < pathBuilder.segments.size(); i++) {
                        TrackUtils.describeObject(pathBuilder.segments.get(i));
                    }
                    Point screenPoint = new Point();
                    // Each waypoint goes to the group of the first segment whose box holds its
                    // projected point, edges included; a waypoint outside every box is reported
                    // and not drawn.
                    for (Waypoint wp : mediaItems) {
                        pathBuilder.projectPoint(wp.utm, screenPoint);
                        MapWaypoint mapWaypoint = new MapWaypoint(wp, screenPoint.x, screenPoint.y);
                        boolean assigned = false;
                        for (i = 0; i < pathBuilder.segments.size(); i++) {
                            TrackSegment trackSegment = pathBuilder.segments.get(i);
                            if (trackSegment.left <= screenPoint.x && screenPoint.x <= trackSegment.right && trackSegment.top <= screenPoint.y && screenPoint.y <= trackSegment.bottom) {
                                pathBuilder.groups.get(i).add(mapWaypoint);
                                assigned = true;
                                break;
                            }
                        }
                        if (!assigned)
                            ErrorReporter.getInstance().report(new Exception("Cannot find roi for " + wp));
                    }
                }
            }
            if (ok) {
                // A track announced again (a reload) replaces the layers it had.
                TrackGroup previous = trackGroups.get(trackSession.id);
                if (previous != null) {
                    for (TrackPointView layer : previous.layers) {
                        removeView(layer);
                    }
                }
                // Layers pair each segment with its waypoint group by index and go in at index 0,
                // beneath the waypoint overlay.
                TrackGroup trackGroup = new TrackGroup(getContext(), trackSession, pathBuilder);
                trackGroup.refreshAll();
                for (TrackPointView layer : trackGroup.layers) {
                    addView(layer, 0);
                }
                trackGroups.put(trackSession.id, trackGroup);
                // Laid out for the current viewport and zoom, whether or not the track is visible.
                trackGroup.updateAndInvalidate(viewport, zoom);
            } else {
                Log.w(TAG, "onAddedTrack: trackView not added");
            }
        }

    }

    @Override
    public void onBoundsChanged(int viewLeft, int viewTop, int viewRight, int viewBottom) {
        // Moves under 100 pixels on all four edges are ignored: after left 0 is accepted, a new
        // left of 99 with other edges unchanged does nothing, while 100 updates.
        if (Math.abs(lastLeft - viewLeft) < 100
                && Math.abs(lastTop - viewTop) < 100
                && Math.abs(lastRight - viewRight) < 100
                && Math.abs(lastBottom - viewBottom) < 100)
            return;
        lastLeft = viewLeft;
        lastTop = viewTop;
        lastRight = viewRight;
        lastBottom = viewBottom;
        viewport.left = viewLeft + 0;
        viewport.top = viewTop + 0;
        viewport.right = viewRight + 0;
        viewport.bottom = viewBottom + 0;
        updateLayers();
    }

    /**
     * The point, waypoint and track handlers call it, so it has to be set before they run.
     */
    public void setGeolocator(Geolocator geolocator) {
        this.geolocator = geolocator;
    }
}
