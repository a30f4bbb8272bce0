/*
 * Assembles a zoomable tile map from stacked layers (tiles, an optional track overlay, a position
 * marker and callouts) and turns the touch, scale and zoom-level events of its base view into
 * calls on its own MapListener set. Taps are first tested against the hot spot areas, and only a
 * miss reaches the follow toggle and onMapClick. A ZoomController shared by every layer holds the
 * zoom, the tile levels and the viewport, and this view writes the viewport back after each scroll
 * or layout. Geographic positions become map points through an optional geolocator, and centerOn,
 * showPoint and animateToLocation then scale, check and scroll to them.
 */
package mapview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.evmerex.tabaccomapp.MapViewActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.BaseTrackApplication;
import geo.Geolocator;
import hotspot.HotSpotList;
import hotspot.OverlayItem;
import app.map.view.MapViewBase;
import app.maptiles.BaseMapView;
import app.maptiles.NameMapper;
import app.maptiles.TileRenderListener;
import app.marker.CalloutLayout;
import app.marker.MarkerOverlay;
import app.touch.TrackManagerView;
import app.touch.Waypoint;
import app.tracks.DataStore;
import app.tracks.TrackDatabase;
import app.tracks.TrackStoreListener;
import reporting.ErrorReporter;
import sensor.CompassSensor;
import tracking.AppStatus;
import tracking.TrackSession;
import geo.CoordinateConverter;
import geo.UtmPoint;
import app.map.ScaleBarWidget;
import app.map.TileSpec;
import app.map.OnBoundsChangedListener;
import app.map.ZoomController;
import app.map.ZoomListener;

/**
 * Map view that combines the tile layer, markers and callouts and, when
 * interactive, a location overlay and a scale bar.
 */

@SuppressLint("ViewConstructor")
public class TiledMapView extends MapViewBase {

    /**
     * Registered with the base view's touch listeners in the constructor; each callback passes the
     * screen position of the event on to every MapListener.
     */
    public final MapTouchListener touchListener = new MapTouchListener() {
        /** lastpoint, location where the finger last went down, or of the last onDragStart() event. **/
        private final Point lastPoint = new Point(0, 0);

        /**
         * map tapped, but not dragged.
         */
        @Override
        public void onTap() {
            // Tiles are redrawn before the listeners hear of the tap.
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onTap();
            }
        }

        /**
         * map pressed down by finger.
         * @param position: tap position
         */
        @Override
        public void onPress(final Point position) {
            // Unlike onClick, listeners get the raw screen position, not one divided by the scale.
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onPress(position.x, position.y);
            }
        }

        /**
         * Click on the map with one finger
         */
        @Override
        public void onClick(final Point position) {
            //map coords to overlay's coords
            final Point point = new Point(
                    (int) ((position.x) / getScale()),
                    (int) ((position.y) / getScale()));
            //check clicked overlay item
            HotSpotList hotSpotsList = hotSpots;
            // With a scale of 2, a click at (200, 100) becomes (100, 50) above, the space in which
            // hot spot areas are tested; overlay stays null unless an area contains that point.
            OverlayItem overlay = null;
            int size = hotSpotsList.items.size();
            // The first item whose area contains the point wins; null items and items without an
            // area are logged and skipped, so one bad entry does not stop the search.
            for (int i = 0; i < size; i++) {
                final OverlayItem item = hotSpotsList.items.get(i);
                if (item == null) {
                    Log.w("HotSpotManager", "hotSpot null");
                } else if (item.area == null) {
                    Log.w("HotSpotManager", "hotSpot.area null");
                } else if (item.area.contains(point.x, point.y)) {
                    overlay = item;
                    break;
                }
            }
            // A hit hands the click to the item alone: following is not toggled and no MapListener
            // hears of it. The item's listener gets a null View.
            if (overlay != null) {
                overlay.clickListener.onClick(null);
            } else if (interactive) {
                // perform click action
                if (followEnabled) {
                    // Entering follow mode hides the scale bar; leaving it lets the settings
                    // decide again.
                    following = !following;
                    if (following) {
                        zoomControls.setScaleVisibility(View.INVISIBLE);
                    } else {
                        updateZoomControls();
                    }
                }

                // Reached only for an interactive view with no hot spot hit, and listeners get the
                // unscaled screen position.
                for (MapListener obs : listeners) {
                    obs.onMapClick(position.x, position.y);
                }
            }
        }

        /**
         * long press held down by finger.
         */
        @Override
        public void onDown(Point position) {
            // A drag start is noise only when it is near where this touch went down.
            lastPoint.set(position.x, position.y);
            // The down point set above is the reference that onDragStart measures against.
            for (MapListener obs : listeners) {
                obs.onDown(position.x, position.y);
            }
        }

        /**
         * map release by finger.
         * @param position: tap position
         */
        @Override
        public void onUp(Point position) {
            // While flinging is set the redraw is left out, so a release at the start of a fling
            // does not redraw the tiles.
            if (!flinging) {
                tileView.refresh();
            }

            for (MapListener obs : listeners) {
                obs.onUp(position.x, position.y);
            }
        }

        /**
         * map dragged by finger.
         * @param position: point pressed
         */
        @Override
        public void onDragStart(Point position) {
            // make sure the drag event is not just noise
            if (Math.abs(position.x - lastPoint.x) < 10
                    && Math.abs(position.y - lastPoint.y) < 10) {
                return;
            }

            // Only a move of 10 or more pixels on either axis gets here: with the reference at
            // (100, 100), a start at (105, 108) is dropped and one at (115, 100) passes. The
            // accepted point becomes the new reference.
            lastPoint.x = position.x;
            lastPoint.y = position.y;

            // The moved flag is set before the redraw, so the refresh already sees the map as
            // moved.
            tileView.moved = true;
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onDragStart(position.x, position.y);
            }
        }

        /**
         * Long press released by finger.
         * @param position: tap position
         */
        @Override
        public void onRelease(final Point position) {
            // A release only notifies listeners; no redraw is done here.
            for (MapListener obs : listeners) {
                obs.onRelease(position.x, position.y);
            }
        }

        /**
         * map long-pressed by finger.
         * @param position: tap position
         */
        @Override
        public void onLongPress(Point position) {
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onLongPress(position.x, position.y);
            }
        }

        /**
         * Fling by finger.
         * @param position: swipe origin
         */
        @Override
        public void onFling(Point position) {
            // A fling only notifies listeners; any redraw comes from onUp or the scroll that
            // follows.
            for (MapListener obs : listeners) {
                obs.onFling(position.x, position.y);
            }
        }

        /**
         * map scrolled by finger.
         */
        @Override
        public void onPan(final Point oldPoint, final Point newPoint) {
            // Tiles for the new position are requested before listeners hear of the pan.
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onPan(oldPoint.x, oldPoint.y, newPoint.x, newPoint.y);
            }
        }
    };

    /**
     * Receives pinch and scroll events from the base view and keeps mapModel's zoom in step before
     * listeners are told.
     */
    public final MapScaleListener scaleListener = new MapScaleListener() {

        @Override
        public void onScaleIdle() {
        }

        @Override
        public void onScrollChanged(final int dx, final int dy) {
            // The viewport in mapModel is updated first, so listeners and bounds listeners read
            // the new scroll position.
            updateViewport();

            for (MapListener obs : listeners) {
                obs.onScroll(dx, dy);
            }
        }

        @Override
        public void onScaleStart(final double factor) {
            // levelFixed stays set from here until onScaleEnd, for the whole pinch gesture.
            mapModel.levelFixed = true;
            mapModel.setZoom(factor);

            for (MapListener obs : listeners) {
                obs.onZoomStart(factor);
            }
        }

        @Override
        public void onScale(final double factor) {
            // Each intermediate factor goes to the model, without a tile redraw.
            mapModel.setZoom(factor);

            for (MapListener obs : listeners) {
                obs.onZoomChange(factor);
            }
        }

        @Override
        public void onScaleEnd(final double factor) {
            // The flag is cleared before the last setZoom, so that call runs with it off; only
            // then are tiles redrawn.
            mapModel.levelFixed = false;
            mapModel.setZoom(factor);
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onZoomEnd(factor);
            }
        }
    };

    /**
     * Added to mapModel's listeners; a new zoom level changes the content size, so the size is
     * recomputed before the redraw.
     */
    public final ZoomListener changeListener = new ZoomListener() {

        @Override
        public void onScaleChanged(double newScale) {
        }

        @Override
        public void onLevelChanged(int oldLevel, int newLevel) {
            // updateMapSize must come first so the refresh draws against the new level's pixel
            // size.
            updateMapSize();
            tileView.refresh();

            for (MapListener obs : listeners) {
                obs.onSizeChanged(oldLevel, newLevel);
            }
        }

    };

    /**
     * Application status; updateZoomControls reads its started flag to show or hide the scale bar.
     */
    public final AppStatus mapSettings;

    /**
     * Whether a click on the map toggles following.
     */
    public boolean followEnabled = true;

    /**
     * Following state, toggled by a click on the map.
     */
    public boolean following = false;

    /**
     * Set only for an interactive view; null otherwise.
     */
    public ScaleBarWidget zoomControls;

    /**
     * Compass sensor, null without compass hardware.
     */
    public final CompassSensor compassSensor;

    /**
     * Marker layer
     */
    public final MarkerOverlay markerManager;

    /**
     * Converts UTM coordinates to map points.
     */
    public Geolocator geolocator;

    /**
     * Tiles and map drawing
     */
    public final BaseMapView tileView;

    /**
     * A HashSet, so adding a listener twice has no effect and the order of notification is not
     * defined.
     */
    public final Set<MapListener> listeners = new HashSet<MapListener>(0);
    /**  Map size and scale manager. */
    public final ZoomController mapModel;

    /**
     * Clickable hot spots.
     */
    public final HotSpotList hotSpots;

    /**
     * Location overlay, only present when interactive.
     */
    public final TrackManagerView locationOverlay;

    /**
     * Fixed at construction; decides whether the location overlay and scale bar exist and whether
     * clicks reach MapListeners.
     */
    public final boolean interactive;

    /**
     * When false, geoToPoint uses coordinates unchanged and latLonToUtm returns null;
     * enableGeolocator sets it.
     */
    public boolean geolocatorActive;

    /**
     * The model is built before any layer, since every layer takes it. Layers are added as tiles,
     * location overlay, markers and callouts, so callouts end up on top.
     */
    public TiledMapView(final Context context, final int levelStep,
                    final double minimalScaleFactor,
                    final double maximalScaleFactor,
                    final boolean interactive,
                    final BaseTrackApplication application,
                    final int hotSpotCount) {

        super(context);

        // An empty render listener is set on the tile view further down, so the tile view always
        // has a listener.
        final TileRenderListener renderListener = new TileRenderListener() {
        };

        mapSettings = application.appStatus;
        hotSpots = new HotSpotList(hotSpotCount);
        mapModel = new ZoomController(levelStep, minimalScaleFactor,
                maximalScaleFactor);
        // Goes through the overridable factory, so a subclass can supply its own tile view.
        tileView = createTileView(context, mapModel, application);
        addLayer(tileView);
        // The callouts are built before the location overlay because the overlay takes them, but
        // they are added as a layer last.
        final CalloutLayout callouts = new CalloutLayout(context, mapModel);
        if (interactive) {

            this.interactive = true;
            locationOverlay = new TrackManagerView(context, mapModel, callouts,
                    hotSpots, application.recorder);
            addLayer(locationOverlay);
        } else {
            this.interactive = false;
            locationOverlay = null;
        }
        // The compass is created only when the device reports a compass feature; stopSensors and
        // startSensors check for null.
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            compassSensor = new CompassSensor(context);
        } else {
            compassSensor = null;
        }
        markerManager = new MarkerOverlay(context, mapModel, compassSensor);
        addLayer(markerManager);
        // bringToFront keeps the marker above the tile and track layers added earlier.
        markerManager.bringToFront();

        addLayer(callouts);
        callouts.bringToFront();

        if (this.interactive) {
            // The context must be a MapViewActivity here, or the cast throws ClassCastException;
            // it is needed only for an interactive view.
            ScaleBarWidget zoomControls =
                    this.zoomControls = new ScaleBarWidget((MapViewActivity) context);
            // A new list iterator stands at index 0, so add inserts the scale bar at the front of
            // the listener list.
            mapModel.listeners.listIterator().add(zoomControls);
            updateZoomControls();

        } else {
            zoomControls = null;
        }

        // Also inserted at the front, so the level change listener ends up before the scale bar in
        // the list.
        mapModel.listeners.listIterator().add(changeListener);
        tileView.setTileRenderListener(renderListener);
        // Both listeners are hooked last, once every field they use is set.
        this.scaleListeners.add(scaleListener);
        touchListeners.add(touchListener);

        // A fixed resource id, so only one map view with this id should be in a layout.
        setId(com.evmerex.tabaccomapp.R.id.map_view);
    }

    /**
     * Listeners added here receive every MapListener callback fired by the touch, scale and zoom
     * listeners above.
     */
    public void addListener(MapListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MapListener listener) {
        listeners.remove(listener);
    }

    /**
     * The location overlay follows the changes of the track store.
     */
    public void addDataListener(DataStore dataStore) {
        // Only an interactive view has an overlay to register; a null store is ignored.
        if (locationOverlay != null && dataStore != null) {
            // The store must be a TrackDatabase, or the cast throws ClassCastException.
            List<TrackStoreListener> storeListeners = ((TrackDatabase) dataStore).listeners;
            // The contains check keeps the overlay from being registered twice and the stored data
            // from being replayed twice.
            if (!storeListeners.contains(locationOverlay)) {
                storeListeners.add(locationOverlay);
                // A map view built again is told what the store already holds.
                TrackDatabase store = (TrackDatabase) dataStore;
                if (store.tracks != null) {
                    for (TrackSession track : store.tracks) locationOverlay.onTrackAdded(track);
                }
                // Only waypoints whose trackId is -1 are replayed one by one; store.tracks may be
                // null but the waypoint list is used without a null check.
                for (Waypoint wp : store.waypoints) {
                    if (wp.trackId == -1) locationOverlay.onWaypointAdded(wp);
                }
            }
        }
    }

    /**
     * Same cast as addDataListener; removing an overlay that was never added has no effect.
     */
    public void removeDataListener(DataStore dataStore) {
        if (locationOverlay != null && dataStore != null) {
            ((TrackDatabase) dataStore).listeners.remove(locationOverlay);
        }
    }

    /**
     * Moves the position marker to a GPS position; throws IllegalArgumentException for a
     * position that cannot be placed on the map.
     */
    public void updateMarker(double latitude, double longitude) {
        // Goes through the geolocator when one is active; an active flag with a null geolocator
        // throws IllegalStateException instead.
        Point point = geoToPoint(latitude, longitude, false);
        markerManager.setMarkerPosition(point);
    }

    public MarkerOverlay getMarkerManager() {
        return this.markerManager;
    }

    /**
     * Factory used by the constructor; the application argument is not used here but is there for
     * overriding views.
     */
    public BaseMapView createTileView(Context context, ZoomController model, BaseTrackApplication application) {
        return new BaseMapView(context, model);
    }

    public void addItem(int width, int height,
                        int tileWidth, int tileHeight,
                        NameMapper nameMapper){

            ZoomController model = mapModel;
            // The new layer shares mapModel with the view.
            TileSpec mapTileLayer = new TileSpec(model, width, height, tileWidth,
                                                tileHeight, nameMapper);

            // A layer equal to one already held is not added again; the list is sorted after each
            // add, so tile levels stay in TileSpec's order.
            if (!model.tiles.contains(mapTileLayer)) {
                model.tiles.add(mapTileLayer);
                Collections.sort(model.tiles);
            }
            // levelCount always follows the list size, and setZoom uses it to derive scales.
            model.levelCount = model.tiles.size();
    }

    /**
     * Retrieve map zoom level.
     *
     * @return map zoom level (0 ... level count - 1)
     */
    public int getZoom() {
        // Read from the model, which the scale and level listeners keep current.
        return mapModel.zoomLevel;
    }

    /**
     * Shows or hides the scale bar according to the settings, unless following.
     */
    public void updateZoomControls() {
        // Needs zoomControls, which exists only in an interactive view; it is called only on that
        // path. While following, the bar stays hidden whatever the settings.
        if (!following) {
            if (mapSettings.started) {
                zoomControls.setScaleVisibility(View.VISIBLE);
            } else {
                zoomControls.setScaleVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns a point on the map.
     * @param latitude first coordinate
     * @param longitude second coordinate
     * @param mapUnits if true, or no geolocator is active, the coordinates are used unchanged
     * @return point on the map
     */
    public final Point geoToPoint(final double latitude, final double longitude,
                             final boolean mapUnits) {
        // In map units the values are only truncated, latitude to x and longitude to y: (12.7,
        // 34.2) gives (12, 34).
        if (mapUnits || !geolocatorActive) {
            return new Point((int) latitude, (int) longitude);
        }
        // An active flag with no geolocator is a state error, not a bad argument, so callers
        // catching IllegalArgumentException do not catch it.
        if (geolocator == null) {
            throw new IllegalStateException("geolocator is null");
        }

        // The library converter chooses the UTM point here, unlike latLonToUtm, which takes the
        // zone from its caller.
        final UtmPoint utmPoint = CoordinateConverter.toUtm(latitude, longitude);
        return geolocator.toPoint(utmPoint);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // The viewport and tiles are updated only when the layout bounds changed.
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateViewport();
            tileView.refresh();
        }
    }
    /**
     * Converting a latitude/longitude coordinate to utm and then to a map point.
     *
     * @param lat The latitude coordinate
     * @param lon The longitude coordinate
     * @param zone The utm zone
     * @return the map point, or null if no geolocator is active
     */
    public final Point latLonToUtm(final double lat, final double lon, final int zone) {
        // Computes UTM easting and northing with the transverse Mercator series in the given zone,
        // then maps them through the geolocator.
        if (geolocatorActive) {
            if (geolocator == null) {
                throw new IllegalStateException("geolocator is null");
            }
            int defaultZone = CoordinateConverter.defaultZone;

            // normalize the longitude to -180 ... 180
            double lonShifted = lon + 180.0;
            // For lon 190: shifted 370, turns 1, longTemp 370 - 360 - 180 = -170.
            double turns = (int) (lonShifted / 360.0);
            double longTemp = lonShifted - turns * 360.0 - 180.0;

            final UtmPoint utmPoint = new UtmPoint();
            utmPoint.zone = zone;

            // convert latitude to radians
            final double latRad = lat * 0.0174532925;
            // WGS84 ellipsoid
            double eccSin = StrictMath.sin(latRad) * 0.00669438;
            double n = 6.378137E06 / Math.sqrt(1.0 - StrictMath.sin(latRad) * eccSin);
            double tan = StrictMath.tan(latRad);
            double t = StrictMath.tan(latRad) * tan;
            double apCos = StrictMath.cos(latRad) * 0.006739496752268451;
            double ap = StrictMath.cos(latRad) * apCos;
            double zoneValue = zone;
            // The term subtracted is the zone's central meridian, (zone - 1) * 6 - 180 + 3
            // degrees: zone 33 gives 15 degrees, so a1 is the angle from that meridian times the
            // cosine of the latitude.
            double a1 = (longTemp * 0.0174532925 - ((zoneValue - 1.0) * 6.0 - 180.0 + 3.0) * 0.0174532925)
                    * StrictMath.cos(latRad);
            double t2 = t * t;

            // calculate utm values
            utmPoint.easting = (float) (((72.0 * ap + (5.0 - 18.0 * t + t2) - 0.39089081163157013) * a1 * a1 * a1 * a1 * a1
                    / 120.0 + ((1.0 - t + ap) * a1 * a1 * a1 / 6.0 + a1)) * (n * 0.9996) + 500000.0);
            double m1 = 0.9983242984503243 * latRad - StrictMath.sin(latRad * 2.0) * 0.002514607064228144;
            double m = (StrictMath.sin(latRad * 4.0) * 2.639046602129982e-06 + m1
                    - StrictMath.sin(6.0 * latRad) * 3.418046101696858e-09) * 6.378137E06;
            float northing = utmPoint.northing = (float) (0.9996 * (((ap * 600.0 + (61.0 - t * 58.0 + t2) - 2.2240339282485886) * a1
                    * a1 * a1 * a1 * a1 * a1 / 720.0
                    + ((4.0 * ap * ap + (9.0 * ap + (5.0 - t))) * a1 * a1 * a1 * a1 / 24.0 + a1 * a1 / 2.0))
                    * (StrictMath.tan(latRad) * n) + m));

            // South of the equator, UTM northings are offset by 10,000,000 so they stay positive;
            // the easting already carries the standard 500,000 offset.
            if (lat < 0.0) {
                utmPoint.northing = northing + 1E07F;
            }

            // The zone set on utmPoint goes to the geolocator along with easting and northing.
            return geolocator.toPoint(utmPoint);
        } else {
            // Null, not an exception, when no geolocator is active, so callers must check the
            // result.
            return null;
        }
    }

    public boolean centerOn(double latitude, double longitude) {
        boolean b = true;
        // A zero latitude or longitude is refused before conversion and gives false.
        if ((latitude == 0) || (longitude == 0)) {
            b = false;
        } else {
            Point pos = null;
            try {
                pos = geoToPoint(latitude, longitude, false);
            } catch (IllegalArgumentException iae) {
                // A position geoToPoint rejects is wrapped with its coordinates, reported, and
                // turned into a false result; an IllegalStateException is not caught here.
                final IllegalArgumentException ex = new IllegalArgumentException("Invalid location " + latitude + "," + longitude, iae);
                ErrorReporter.getInstance().report(ex);
                b = false;
            }
            if (b) {

                // Map points are multiplied by the scale to get content pixels: (1000, 800) at
                // scale 0.5 gives (500, 400).
                Point pp = new Point((int) (pos.x * getScale()), (int) (pos.y * getScale()));

                if (isInside(pp)) {
                    setCenterPoint(pp);

                    //set the viewport
                    pp.offset((int) -(getWidth() * 0.5), (int) -(getHeight() * 0.5));
                    // The view is scrolled to the point minus half its size: (500, 400) in an 800
                    // x 600 view scrolls to (100, 100), which puts the point at the centre.
                    setScrollPoint(pp);

                    // The redraw happens only on success; a point outside the content returns
                    // false and leaves the view as it was.
                    tileView.refresh();
                } else {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Like centerOn, but mapUnits may skip the geolocator, and the point is shown within a
     * viewWidth x viewHeight area through showPointAt.
     */
    public boolean showPoint(double latitude, double longitude, boolean mapUnits, int viewWidth, int viewHeight) {
        boolean b = true;
        // The same zero test as centerOn applies here, even when mapUnits passes raw map
        // coordinates.
        if ((latitude == 0) || (longitude == 0)) {
            b = false;
        } else {
            Point pos = null;
            try {
                // With mapUnits true, geoToPoint only truncates, so conversion errors come only
                // from the geolocator path.
                pos = geoToPoint(latitude, longitude, mapUnits);
            } catch (IllegalArgumentException iae) {
                final String latLongString = "Invalid location " + latitude + "," + longitude;
                final IllegalArgumentException ex = new IllegalArgumentException(latLongString, iae);
                ErrorReporter.getInstance().report(ex);
                b = false;
            }
            if (b) {
                // The scaled point is checked against the content before clamping, so only points
                // inside it are shown.
                Point pp = new Point((int) (pos.x * getScale()), (int) (pos.y * getScale()));
                if (isInside(pp)) {
                    // The point is clamped before showPointAt, so the view of viewWidth x viewHeight
                    // is centred on a position inside the content.
                    clampPoint(pp);
                    showPointAt(pp, viewWidth, viewHeight, true);

                    tileView.refresh();
                } else {
                    b = false;
                }
            }
        }
        return b;
    }

    public boolean animateToLocation(double latitude, double longitude) {
        // The moved flag is set even when the location is refused below.
        tileView.moved = true;
        boolean b = true;
        if ((latitude == 0) || (longitude == 0)) {
            b = false;
        } else {

            Point pos = null;
            try {
                pos = geoToPoint(latitude, longitude, false);
            } catch (IllegalArgumentException iae) {
                final IllegalArgumentException ex = new IllegalArgumentException("Invalid location " + latitude + "," + longitude, iae);
                ErrorReporter.getInstance().report(ex);
                b = false;
            }
            if (b) {
                // Scaled to content pixels, then clamped and stored as the centre before the
                // scroll starts.
                Point pp = new Point((int) (pos.x * getScale()), (int) (pos.y * getScale()));

                if (isInside(pp)) {
                    clampPoint(pp);
                    setCenterPoint(pp);

                    int sx = getScrollX();
                    int sy = getScrollY();
                    // The deltas end the scroll with the point at the view's centre: from scroll
                    // (0, 0), point (500, 400) and an 800 x 600 view, they are 100 and 100. The
                    // last argument is the scroll duration.
                    scroller.startScroll(sx, sy, pp.x - sx - (int) (getWidth() * 0.5), pp.y - sy - (int) (getHeight() * 0.5), 250);
                    tileView.refresh();
                } else {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Set new Marker Index
     */
    public void setMarker(final int idx) {
        // The index is set, the active marker view is removed, and a marker is added again at the
        // last stored position, so the new marker appears where the old one was.
        markerManager.setMarker(idx);
        markerManager.removeView(markerManager.activeMarker);
        markerManager.addMarkerAt(markerManager.lastPosition);
    }

    public void setZoom(int zoom) {
        final ZoomController model = mapModel;
        // The requested level is clamped to 0 .. levelCount - 1, and each level below the top
        // halves the scale: with 4 levels, zoom 1 gives 1 / (1 << 2) = 0.25 and zoom 10 gives 1.
        final int max = model.levelCount - 1;
        final int level = Math.min(max, Math.max(zoom, 0));
        double scale = 1.0 / (1 << (max - level));
        model.setZoom(scale);
        setScale(model.currentZoom);
    }

    public void stopSensors() {
        if (compassSensor != null) {
            // unregisterListener with only a listener removes it from every sensor, the
            // accelerometer and the magnetometer registered in startSensors alike.
            compassSensor.sensorManager.unregisterListener(compassSensor.sensorListener);
            compassSensor.orientationListener.disable();
        }
        // Marker index -1 is set even without a compass.
        markerManager.setMarker(-1);
    }

    public void startSensors(final Context context) {
        if (compassSensor != null) {
            // The same sensor listener is registered for the accelerometer and the magnetometer at
            // the normal rate, so it receives both kinds of reading.
            Sensor accelerometer = compassSensor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            compassSensor.sensorManager.registerListener(compassSensor.sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            Sensor magnetometer = compassSensor.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            compassSensor.sensorManager.registerListener(compassSensor.sensorListener, magnetometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            if (compassSensor.orientationListener.canDetectOrientation()) {
                compassSensor.orientationListener.enable();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The marker index is stored as a string preference with "0" as default; a value that is
        // not an integer makes parseInt throw NumberFormatException.
        setMarker(Integer.parseInt(prefs.getString("pref_marker_key", "0")));
    }

    public void enableGeolocator(UtmPoint minUtm, UtmPoint maxUtm,
                                 float scaleX, float scaleY, int maxlon,
                                 int maxlat) {

        // From here on geoToPoint and latLonToUtm convert through this geolocator instead of using
        // coordinates unchanged.
        geolocatorActive = true;
        geolocator = new Geolocator(minUtm, maxUtm, scaleX, scaleY, maxlon, maxlat, mapModel);
        if (locationOverlay != null) {
            locationOverlay.setGeolocator(geolocator);
        }
    }

    /**
     * Callbacks fired from the touch, scale and zoom-level listeners of this view; positions are
     * screen pixels, never divided by the scale.
     */
    public interface MapListener {
        void onTap();
        void onDown(final int x, final int y);
        void onUp(final int x, final int y);
        void onDragStart(final int x, final int y);
        void onRelease(final int x, final int y);
        void onLongPress(final int x, final int y);

        void onFling(final int x, final int y);

        /**
         * Notification that the map has been panned.
         */
        void onScroll(final int x, final int y);

        void onViewportChanged();
        /**
         * A pan is triggered while dragging a finger over the display.
         * @param fromX the x-coordinate at the start of the dragging
         * @param fromY the y-coordinate at the start of the dragging
         * @param toX the x-coordinate at the end of the dragging
         * @param toY the y-coordinate at the end of the dragging
         */
        void onPan(int fromX, int fromY, int toX, int toY);

        void onPress(int x, int y);

        void onZoomEnd(double mScale);

        void onZoomChange(double mScale);

        void onZoomStart(double mScale);

        void onSizeChanged(int oldLevel, int newLevel);

        void onMapReset();

        /**
         * Fired only for an interactive view when a click hits no hot spot.
         */
        public void onMapClick(int x, int y);
    }

    public static final int DEFAULT_MODE = 0;

    public void updateMapSize() {
        // The content size is the model's pixel size at the current level; scaledWidth and
        // scaledHeight apply scaleFactor, so 4096 pixels at 0.5 give 2048.
        final int tempW = mapModel.pixelWidth;
        final int tempH = mapModel.pixelHeight;
        contentWidth = tempW;
        contentHeight = tempH;
        scaledWidth = (int) (tempW * scaleFactor);
        scaledHeight = (int) (tempH * scaleFactor);
        // Pushes the new sizes to the base view once all four fields are set.
        applyContentSize();
    }


    public final void updateViewport() {
        // The viewport is the visible rectangle in content pixels: scroll (100, 50) in an 800 x
        // 600 view gives (100, 50, 900, 650).
        final int sx = getScrollX();
        final int sy = getScrollY();
        final int dx = sx + getWidth();
        final int dy = sy + getHeight();
        final ZoomController model = mapModel;
        model.viewport.set(sx, sy, dx, dy);
        // Bounds listeners get the same four values just stored in the model, after it is updated.
        for (OnBoundsChangedListener viewportListener : model.boundsListeners) {
            viewportListener.onBoundsChanged(sx, sy, dx, dy);
        }
    }
}
