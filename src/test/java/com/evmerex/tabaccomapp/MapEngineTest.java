/*
 * Exercises the map engine on a live MapViewActivity under Robolectric with native graphics, so
 * tile bitmaps hold real pixels that tests can read back. Most tests call openMap, which waits for
 * the app's catalog flag, builds the activity and polls until it reports mapReady. They then drive
 * the map through synthetic touch events, locations handed to onLocation, shadow sensor events or
 * TrackDatabase calls, and assert on fields of the TiledMapView and its overlays. waitFor paces
 * every step: it advances the main looper in 50 ms slices so that posted and background work
 * completes. A few tests build ZoomController, PathBuilder or DataSourceManager directly, with no
 * activity at all.
 */
package com.evmerex.tabaccomapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.catalog.Product;
import app.catalog.map.ButtonBuilder;
import app.catalog.map.GridPosition;
import app.datasource.DataSourceManager;
import app.marker.CalloutLayout;
import app.marker.WaypointMarker;
import app.map.TileSpec;
import app.map.ZoomController;
import app.maptiles.BaseMapView;
import app.maptiles.LabeledMapTile;
import app.maptiles.NameMapper;
import app.maptiles.StradaleNameMapper;
import app.maptiles.TabaccoNameMapper;
import app.maptiles.TileTemplates;
import app.maptiles.MapTile;
import app.touch.PathBuilder;
import app.touch.TrackGroup;
import app.touch.TrackPointView;
import app.touch.Waypoint;
import app.touch.MapWaypoint;
import app.tracks.TrackDatabase;
import geo.CoordinateConverter;
import geo.ProjectionConfig;
import geo.UtmPoint;
import mapview.TiledMapView;
import reporting.ErrorReporter;
import sources.DataSourceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map engine's jobs on the real map screen: tiles, gestures, marker, compass, follow, scale bar, hot spots, tracks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEngineTest extends AppTestBase {

    /**
     * Kept so a test can take the activity through to destruction and then build a new one with
     * openMap.
     */
    private ActivityController<MapViewActivity> controller;
    private MapViewActivity map;
    /**
     * Set by openMap; the catalog-map test points it at the catalog's own map, so the touch
     * helpers then target that view.
     */
    private TiledMapView view;

    /**
     * Polls the condition against a 20-second wall-clock deadline. Each pass advances the main
     * looper by 50 ms so posted and delayed messages run, then sleeps 10 ms of real time so
     * background threads can progress. A condition that is already true returns at once without
     * idling, and one still false at the deadline fails with "timed out waiting for" plus the
     * label.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void openMap() throws InterruptedException {
        // Waits for the same catalog flag that the product-changing tests wait for, so the map is
        // never built before the catalog is ready.
        waitFor("catalog", () -> app.premiumUnlocked);
        // Static, so it is cleared before every build rather than left as an earlier test's map
        // set it.
        LabeledMapTile.externalPath = null;
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning.
        controller = Robolectric.buildActivity(MapViewActivity.class, new Intent(app, MapViewActivity.class)).setup();
        map = controller.get();
        // mapReady is set some time after setup returns, so mapView is read only once it is set.
        waitFor("map", () -> map.mapReady);
        view = map.mapView;
    }

    /** The tile of the map at that row and column, once it shows an image. */
    public static LabeledMapTile shownTile(TiledMapView view, int row, int column) throws InterruptedException {
        // A one-element array lets the lambda store the match, because a lambda can capture only
        // effectively final locals.
        LabeledMapTile[] found = new LabeledMapTile[1];
        waitFor("tile " + row + "/" + column, () -> {
            // Rescans the added tiles on every poll. A tile counts only once its image view
            // exists, and if several match, the last one found is returned.
            for (LabeledMapTile t : view.tileView.addedTiles)
                if (t.row == row && t.column == column && t.imageView != null) found[0] = t;
            return found[0] != null;
        });
        return found[0];
    }

    public static int pixel(LabeledMapTile tile) {
        // Samples pixel (5, 5); the tile's drawable must be a BitmapDrawable or the cast throws.
        return ((BitmapDrawable) tile.imageView.getDrawable()).getBitmap().getPixel(5, 5);
    }

    private void touch(int action, float x, float y, long down, long at) {
        // One single-pointer event with meta state 0; down is the gesture's start time, shared by
        // all its events, and at is this event's own time.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_UP, x, y, t, t + 40);
        // Idles 400 ms of looper time after the up, so any handling the view posts with a delay
        // has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void fix(double lat, double lon) {
        // Builds a location from the "gps" provider, stamped with the current time, and hands it
        // straight to the activity's onLocation without going through LocationManager.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        map.onLocation(l, true);
    }

    private static void tileFile(Context c, String name, int color) throws Exception {
        // Written under the app's external files directory at the sheet-relative path the map
        // loads tiles from; mkdirs creates the sheet folder.
        File f = new File(c.getExternalFilesDir(null), name);
        f.getParentFile().mkdirs();
        // A 400 x 400 image, the map's tile size, filled with one colour.
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Saved as lossless PNG even though the name ends in .jpg, so every pixel keeps the
            // exact colour that pixel() compares. The quality argument has no effect for PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A bought and downloaded sheet shows its tile files; a sheet on sale shows the labelled template, not its file. */
    @Test
    public void tilesComeFromDownloadedSheetsAndTemplatesStandInForTheRest() throws Exception {
        waitFor("catalog", () -> app.premiumUnlocked);
        Product bought = app.updateManager.products.findByCode("RQE02G");
        // Marked both bought and downloaded at version 1, so its sheet's files are expected to
        // show.
        bought.setPurchased(true, 1);
        bought.setDownloaded(true, 1);
        tileFile(app, "Tabacco/E02G/E02G_01_01.jpg", Color.GREEN);
        // A second sheet's tile file is written too, with no product marked for it.
        tileFile(app, "Tabacco/E13G/E13G_01_01.jpg", Color.GREEN);
        openMap();

        // Scroll offsets are the column and row times the 400 px tile size; shownTile then waits
        // until tile row 80, column 210 has an image.
        view.scrollTo(210 * 400, 80 * 400);
        assertEquals(Color.GREEN, pixel(shownTile(view, 80, 210)));

        // The extra 100 px keeps the view inside tile column 320 rather than on its edge.
        view.scrollTo(320 * 400 + 100, 80 * 400 + 100);
        LabeledMapTile onSale = shownTile(view, 80, 320);
        assertNotEquals(Color.GREEN, pixel(onSale));
        // The tile on sale must show the template's available-sheet bitmap, compared at the same
        // pixel.
        assertEquals(((TileTemplates) MapTile.decodeOptions).availableBitmap.getPixel(5, 5), pixel(onSale));
    }

    /** Each zoom layer of the map screen names its tiles with the mapper whose grid has that layer's rows (25k sheets or road map). */
    @Test
    public void eachZoomLayerUsesTheMapperOfItsGrid() throws Exception {
        openMap();
        // Exactly four zoom layers are expected.
        assertEquals(4, view.mapModel.tiles.size());
        for (TileSpec layer : view.mapModel.tiles) {
            NameMapper m = layer.bounds;
            // Each layer's mapper must be one of the two grid mappers; any other type fails the
            // cast.
            int rows = m instanceof TabaccoNameMapper ? ((TabaccoNameMapper) m).maxRow : ((StradaleNameMapper) m).maxRow;
            // A layer's rows are its height divided by its tile height; the layer's text
            // identifies the one that fails.
            assertEquals(layer.toString(), rows, layer.height / layer.tileHeight);
        }
    }

    /** A free sheet, once downloaded, shows its own tiles on the map. */
    @Test
    public void downloadedFreeSheetShowsItsTiles() throws Exception {
        waitFor("catalog", () -> app.premiumUnlocked);
        // Only marked downloaded, never bought.
        app.updateManager.products.findByCode("RQ001A").setDownloaded(true, 1);
        tileFile(app, "Tabacco/W01A/W01A_01_01.jpg", Color.BLUE);
        openMap();
        // Column 150, row 20, in the same tile-size units as above.
        view.scrollTo(150 * 400, 20 * 400);
        assertEquals(Color.BLUE, pixel(shownTile(view, 20, 150)));
    }

    /** A finger drag pans the map; a pinch zooms it and switches the tile level. */
    @Test
    public void dragPansAndPinchZooms() throws Exception {
        openMap();
        view.scrollTo(40000, 30000);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 200, 200, t, t);
        // Four moves of 25 px from (200, 200) end at (100, 100), a drag of 100 px up and to the
        // left. It must scroll the content 100 px the other way: 40000 to 40100 and 30000 to
        // 30100.
        for (int i = 1; i <= 4; i++)
            touch(MotionEvent.ACTION_MOVE, 200 - 25 * i, 200 - 25 * i, t, t + 20 * i);
        touch(MotionEvent.ACTION_UP, 100, 100, t, t + 100);
        assertEquals(40100, view.getScrollX());
        // The viewport's top must follow the vertical scroll.
        assertEquals(30100, view.mapModel.viewport.top);

        // Scale 0.45 lies in zoom level 2.
        view.setScale(0.45);
        assertEquals(2, view.getZoom());
        // Fingers spreading from 180 to 300 px multiply the scale by 300 / 180, so 0.45 would
        // become 0.75 if the whole pinch were applied. The check accepts any scale above 0.5 up to
        // 0.75, together with level 3.
        pinch(180, 300);
        assertTrue(view.getScale() > 0.5 && view.getScale() <= 0.75);
        assertEquals(3, view.getZoom());
        // scaledWidth follows the new scale, truncated to an int.
        assertEquals((int) (172000 * view.getScale()), view.scaledWidth);
    }

    /**
     * Two fingers on the line y = 200, centred at x = 200. One finger goes down, a second is
     * added, twelve moves widen the span linearly, then both are lifted. From 180 to 300, the
     * sixth move has a span of 180 + 120 * 6 / 12 = 240, with fingers at 80 and 320.
     */
    private void pinch(float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float c = 200;
        view.dispatchTouchEvent(two(t, t, MotionEvent.ACTION_DOWN, c, c, 1));
        // Pointer index 1 is packed into the action bits, so the second finger is the one that
        // goes down.
        view.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - fromSpan / 2, c + fromSpan / 2, 2));
        for (int i = 1; i <= 12; i++) {
            float s = fromSpan + (toSpan - fromSpan) * i / 12;
            view.dispatchTouchEvent(two(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, c - s / 2, c + s / 2, 2));
        }
        view.dispatchTouchEvent(two(t, t + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - toSpan / 2, c + toSpan / 2, 2));
        // Only one pointer remains, so only the first x is used.
        view.dispatchTouchEvent(two(t, t + 150, MotionEvent.ACTION_UP, c - toSpan / 2, c - toSpan / 2, 1));
    }

    /**
     * Builds an event with count finger pointers, ids 0 and 1, at x0 and x1 on y = 200 with
     * pressure and size 1. count must be 1 or 2, because xs holds only two values.
     */
    private static MotionEvent two(long down, long at, int action, float x0, float x1, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state are 0, x and y precision are 1, and device id, edge flags, source
        // and flags are all 0.
        return MotionEvent.obtain(down, at, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A GPS fix puts the position marker on the tiles of the sheet it is in, in either UTM zone. */
    @Test
    public void gpsFixPlacesTheMarkerOnItsSheet() throws Exception {
        openMap();
        // A separate sheet mapper turns the marker's pixel into a sheet tile name.
        TabaccoNameMapper sheets = new TabaccoNameMapper();
        // Longitude 12.1356 lies in UTM zone 33 and 10.842 in zone 32, so the marker is placed
        // from both zones.
        fix(46.5369, 12.1356);
        Point cortina = view.markerManager.lastPosition;
        // The marker's map pixel divided by the 400 px tile size gives its column and row, in the
        // order getTileName takes them.
        assertTrue(sheets.getTileName(cortina.x / 400, cortina.y / 400).startsWith("Tabacco/E02G/"));
        fix(45.886, 10.842);
        Point riva = view.markerManager.lastPosition;
        assertTrue(sheets.getTileName(riva.x / 400, riva.y / 400).startsWith("Tabacco/W10N/"));
        // The marker shown must be attached to the marker manager.
        assertSame(view.markerManager, view.markerManager.activeMarker.getParent());
    }

    /** With the compass marker chosen, accelerometer and magnetometer turn the arrow to the heading. */
    @Test
    public void compassTurnsTheArrowToTheHeading() throws Exception {
        // The compass feature and both sensors are set before the map opens, so they exist when
        // the activity looks for them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        // Marker preference "1" selects the compass marker, as checked just below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_marker_key", "1").commit();
        openMap();
        assertSame(view.markerManager.compassMarker, view.markerManager.activeMarker);

        // Gravity acts only along +z: the device lies flat, face up.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
        // With the device flat, a field along −x puts magnetic north to the device's left, so its
        // top faces east. That is a heading of 90°, checked within 0.5°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{-22, 0, -40}).build());
        assertEquals(90f, view.markerManager.compassMarker.getRotation(), 0.5f);
    }

    /** The scale bar shows at first start, as Settings does; a tap toggles follow mode and the bar hides while following. */
    @Test
    public void tapTogglesFollowAndHidesTheScaleBar() throws Exception {
        openMap();
        View scaleBar = map.findViewById(R.id.scale_widget);
        // Visible at first start, before any tap.
        assertEquals(View.VISIBLE, scaleBar.getVisibility());
        // A single tap in the map turns following on; the next tap turns it off.
        tap(150, 150);
        assertTrue(view.following);
        assertEquals(View.INVISIBLE, scaleBar.getVisibility());
        tap(150, 150);
        assertFalse(view.following);
        assertEquals(View.VISIBLE, scaleBar.getVisibility());
    }

    /** The scale bar labels the distance its bar covers at the map scale. */
    @Test
    public void scaleBarShowsTheDistanceForTheScale() throws Exception {
        openMap();
        TextView end = map.findViewById(R.id.scaleWidgetText3);
        // Idling runs the posted update that sets the labels.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("500 m", end.getText().toString());
        view.setScale(0.25);
        shadowOf(Looper.getMainLooper()).idle();
        // At scale 0.25 the end label reads 2 km and the middle label half of that.
        assertEquals("2 km", end.getText().toString());
        assertEquals("1 km", ((TextView) map.findViewById(R.id.scaleWidgetText2)).getText().toString());
    }

    /** A tap on a waypoint's icon, away from the screen centre, shows its callout on the icon; the next touch clears it. A hidden waypoint is neither drawn nor tappable. */
    @Test
    @Config(qualifiers = "hdpi")
    public void tapOnWaypointShowsItsCallout() throws Exception {
        // Runs at hdpi density, so the icon's size in pixels differs from the default density.
        openMap();
        Waypoint wp = new Waypoint(0, "Rifugio Vajolet", "", 5, 46.45f, 11.62f,
                CoordinateConverter.toUtm(46.45, 11.62), -1, true, false, "2024-07-01T09:00:00Z");
        app.recorder.createWaypointRecord(wp);
        // Creating the record puts the waypoint in the overlay; it is the only one, hence index 0.
        MapWaypoint shown = view.locationOverlay.waypointOverlay.waypoints.get(0);
        // Zoomed in to scale 2.25 and centred just off the waypoint, so its icon is not at the
        // screen centre.
        view.setScale(2.25);
        view.centerOn(46.4505, 11.6205);
        // The decor view is drawn into a throwaway bitmap; each hot-spot check below is made after
        // such a draw.
        drawScreen();
        // The screen position is the waypoint's map pixel times the scale, minus the scroll.
        float x = (float) (shown.x * view.getScale() - view.getScrollX());
        float y = (float) (shown.y * view.getScale() - view.getScrollY());
        tap(x, y);
        assertEquals("Rifugio Vajolet", calloutLabel().getText().toString());
        // The callout is anchored at the waypoint's map pixel, not at the screen point tapped.
        assertEquals(new Point(shown.x, shown.y), callouts().lastPosition);
        // A touch in the corner, away from the icon, removes the callout.
        tap(10, 10);
        assertEquals(0, callouts().getChildCount());

        // Hidden through the store, then redrawn, so its hot spot is gone and the same tap opens
        // nothing.
        wp.visible = false;
        app.recorder.updateWaypoint(wp);
        drawScreen();
        assertTrue(view.locationOverlay.waypointOverlay.hotSpotItems.isEmpty());
        tap(x, y);
        assertEquals(0, callouts().getChildCount());
        // Shown again, it gets back exactly one hot spot.
        wp.visible = true;
        app.recorder.updateWaypoint(wp);
        drawScreen();
        assertEquals(1, view.locationOverlay.waypointOverlay.hotSpotItems.size());
    }

    private void drawScreen() {
        View screen = map.getWindow().getDecorView();
        // The bitmap matches the decor view's size, and drawing into it runs every view's draw
        // pass.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private CalloutLayout callouts() {
        return (CalloutLayout) view.findViewById(R.id.callout_manager);
    }

    private TextView calloutLabel() {
        // Exactly one callout must be open; otherwise the assert fails before the cast.
        assertEquals(1, callouts().getChildCount());
        return ((WaypointMarker) callouts().activeMarker).label;
    }

    /** Saved tracks are drawn at their projected pixels; a recording is drawn as it grows and kept when it stops. */
    @Test
    public void savedAndRecordedTracksAreDrawn() throws Exception {
        TrackDatabase db = app.recorder;
        long saved = openMapWithSavedTrack(db);
        TrackGroup group = view.locationOverlay.trackGroups.get(saved);
        // The first point's projected x and y in map pixels, within 1 px.
        assertEquals(42126, group.layers.get(0).coords[0], 1);
        assertEquals(35085, group.layers.get(0).coords[1], 1);
        // Layers are attached to the location overlay itself.
        assertSame(view.locationOverlay, group.layers.get(0).getParent());

        // A new live track; recording starts before its points are added.
        long rec = db.insertTrack(true);
        view.locationOverlay.startRecording();
        point(db, rec, 46.6, 11.4, true);
        point(db, rec, 46.601, 11.401, true);
        TrackPointView live = view.locationOverlay.currentGroup.layers.get(0);
        // Two points take four entries, an x and a y for each.
        assertEquals(4, live.segment.endIndex - live.segment.startIndex);
        assertSame(view.locationOverlay, live.getParent());
        // Stopping returns the recording's id, and its group stays in trackGroups.
        assertEquals(rec, view.locationOverlay.stopTrackRecording());
        assertNotNull(view.locationOverlay.trackGroups.get(rec));
    }

    /** Saving a track's details reloads the tracks: it keeps one set of layers, in its new colour, and hidden if unticked. */
    @Test
    public void savedTrackDetailsReplaceItsLayers() throws Exception {
        TrackDatabase db = app.recorder;
        long saved = openMapWithSavedTrack(db);
        TrackGroup before = view.locationOverlay.trackGroups.get(saved);
        // Show flag 0 hides the track and colour index 9 replaces 3; loadTracks then rebuilds the
        // groups in the background.
        db.updateTrack(saved, "Sella", "", 0, 9);
        db.loadTracks();
        // A reload shows up as a new group object for the same id.
        waitFor("reloaded track", () -> view.locationOverlay.trackGroups.get(saved) != before);
        TrackGroup after = oneSetOfLayers(saved);
        assertFalse(after.track.visible);
        // The colour object must be the very one colorOf returns for index 9.
        assertSame(TrackPointView.colorOf(9), after.layers.get(0).color);
    }

    /** A recording stopped after the tracks were reloaded keeps one set of layers, which follows the colour and show flag of its details. */
    @Test
    public void stoppedRecordingKeepsOneSetOfLayers() throws Exception {
        TrackDatabase db = app.recorder;
        long saved = openMapWithSavedTrack(db);
        long rec = db.insertTrack(true);
        view.locationOverlay.startRecording();
        point(db, rec, 46.6, 11.4, true);
        point(db, rec, 46.601, 11.401, true);
        // The saved track is changed and the store reloaded while the recording is still running.
        db.updateTrack(saved, "Sella", "", 1, 3);
        db.loadTracks();
        // The reload also makes a group for the recording, before it is stopped.
        waitFor("reloaded recording", () -> view.locationOverlay.trackGroups.get(rec) != null);
        view.locationOverlay.stopTrackRecording();
        // After stopping, the recording's own details hide it and set colour 9.
        db.updateTrack(rec, "Puez", "", 0, 9);
        TrackGroup group = oneSetOfLayers(rec);
        assertFalse(group.layers.get(0).track.visible);
        assertSame(TrackPointView.colorOf(9), group.layers.get(0).color);
    }

    /** A track unticked while the map moves onto it is drawn as soon as it is ticked again. */
    @Test
    public void trackTickedAgainIsDrawnWhereTheMapIs() throws Exception {
        TrackDatabase db = app.recorder;
        long saved = openMapWithSavedTrack(db);
        TrackPointView layer = view.locationOverlay.trackGroups.get(saved).layers.get(0);
        // Far from the track, so its layer is out of view.
        view.centerOn(46.0, 12.5);
        assertFalse(layer.inView);
        // Unticked with flag 0, then the map is centred on the track's middle: 46.505, 11.355 lies
        // halfway between its points at 46.5, 11.35 and 46.51, 11.36.
        db.updateTrack(saved, "Sella", "", 0, 3);
        view.centerOn(46.505, 11.355);
        // Ticking it again must bring it into view without another map move.
        db.updateTrack(saved, "Sella", "", 1, 3);
        assertTrue(layer.inView);
    }

    /** A map screen built again shows the store's tracks and free waypoints, each once, though the store was loaded again. */
    @Test
    public void mapBuiltAgainShowsTheStoredTracksAndWaypointsOnce() throws Exception {
        TrackDatabase db = app.recorder;
        waitFor("catalog", () -> app.premiumUnlocked);
        // A free waypoint stored before the map first opens.
        db.createWaypointRecord(new Waypoint(0, "Fonte", "", 5, 46.45f, 11.62f,
                CoordinateConverter.toUtm(46.45, 11.62), -1, true, false, "2024-07-01T09:00:00Z"));
        long saved = openMapWithSavedTrack(db);
        // Each round queues a countdown on AsyncTask's serial executor, which runs tasks one at a
        // time in order, so the countdown fires only after every load queued before it. Three
        // rounds also wait out work queued during an earlier round.
        for (int round = 0; round < 3; round++) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            waitFor("queued loads", () -> queued.getCount() == 0);
        }
        // The first screen is destroyed before a second is built from the same store.
        controller.pause().stop().destroy();
        openMap();
        waitFor("saved track", () -> view.locationOverlay.trackGroups.get(saved) != null);
        // The store and the new overlay must each hold the one waypoint, with no duplicates.
        assertEquals(1, db.waypoints.size());
        assertEquals(1, view.locationOverlay.waypointOverlay.waypoints.size());
    }

    /** The track's group, whose layers are the only ones of that track on the map. */
    private TrackGroup oneSetOfLayers(long track) {
        // Null if the track has no group, which makes the loop's contains check throw.
        TrackGroup group = view.locationOverlay.trackGroups.get(track);
        int layers = 0;
        // Every track layer on the overlay for this id must belong to the group, and the counts
        // must match, so layers left from an earlier load fail the test.
        for (int i = 0; i < view.locationOverlay.getChildCount(); i++) {
            View child = view.locationOverlay.getChildAt(i);
            if (child instanceof TrackPointView && ((TrackPointView) child).getTrackId() == track) {
                assertTrue(group.layers.contains(child));
                layers++;
            }
        }
        assertEquals(group.layers.size(), layers);
        return group;
    }

    /** A drag that starts where the last one started still marks the map as moved by the user. */
    @Test
    public void dragStartingWhereTheLastOneDidMovesTheMap() throws Exception {
        openMap();
        for (int round = 0; round < 2; round++) {
            // Reset each round, so the second drag, which starts at the same point as the first,
            // must set the flag on its own.
            view.tileView.moved = false;
            view.scrollTo(40000, 30000);
            long t = SystemClock.uptimeMillis();
            // A move of 25 px up and to the left must count as a drag.
            touch(MotionEvent.ACTION_DOWN, 200, 200, t, t);
            touch(MotionEvent.ACTION_MOVE, 175, 175, t, t + 20);
            touch(MotionEvent.ACTION_UP, 175, 175, t, t + 40);
            assertTrue("drag " + round, view.tileView.moved);
        }
    }

    /** A tile load goes through the tiles it was started for, though the map swaps in fewer tiles meanwhile. */
    @Test
    public void tileLoadKeepsItsTilesWhenTheMapSwapsInFewer() throws Exception {
        openMap();
        BaseMapView tiles = view.tileView;
        CountDownLatch reading = new CountDownLatch(1), swapped = new CountDownLatch(1);
        // A mapper whose tile naming blocks until the test has swapped the tile list, holding the
        // load at its first tile.
        NameMapper slow = new NameMapper() {
            public int getCatalogType() { return 0; }
            public GridPosition getCatalogCoord(int column, int row) { return null; }
            public String getTileName(int column, int row) {
                // Tells the test that the load has reached a tile name.
                reading.countDown();
                try { swapped.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return "none.jpg";
            }
        };
        // Two tiles, both named through the blocking mapper.
        tiles.visibleTiles = new ArrayList<>(Arrays.asList(new LabeledMapTile(0, 0, 0, 400, 400, slow), new LabeledMapTile(0, 0, 1, 400, 400, slow)));
        // Run on the thread pool, so the test thread stays free to swap the list.
        AsyncTask<Void, LabeledMapTile, Void> load = tiles.new TileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        reading.await();
        // Swapped for an empty list while the load is blocked inside the first tile.
        tiles.visibleTiles = new ArrayList<>();
        swapped.countDown();
        // get() rethrows anything thrown in the background, so the test fails unless the load
        // finishes without throwing.
        load.get();
    }

    /** With levels 2^3 apart, a zoom takes the layer whose scales hold it. */
    @Test
    public void zoomTakesTheLayerOfItsScaleWhateverTheLevelStep() {
        ZoomController zoom = new ZoomController(3, 0.001, 1);
        // Three layers whose sizes grow by 8 at each step: 100, 800, 6400.
        for (int size : new int[]{100, 800, 6400}) zoom.tiles.add(new TileSpec(zoom, size, size, 100, 100, null));
        zoom.levelCount = 3;
        // Zoom 0.02 must land in layer 1. The expected factor of 8 equals 800 / 100, that layer's
        // size over the first layer's.
        zoom.setZoom(0.02);
        assertEquals(1, zoom.zoomLevel);
        assertEquals(8, zoom.scaleFactor, 0);
    }

    /** A track's points array is made at its first point and grows when a point and its interpolated points pass its end. */
    @Test
    public void trackPointsGrowPastTheirFirstPage() {
        ProjectionConfig config = new ProjectionConfig(new UtmPoint(0, 0, 32), new UtmPoint(0, 0, 33), 0, 1, 1);
        // Two builders: the first takes two plain points, the second a long live recording.
        List<PathBuilder> builders = Arrays.asList(new PathBuilder(config, 1024), new PathBuilder(config, 1024));
        // Each builder gets its own reporter, with collection turned off.
        for (PathBuilder b : builders) b.logger = new ErrorReporter();
        for (PathBuilder b : builders) b.logger.setCollectionEnabled(false);
        builders.get(0).addPoint(new UtmPoint(0, 0, 32), false);
        // Points are stored as x, y pairs, so the second point's x, 5, is at index 2.
        builders.get(0).addPoint(new UtmPoint(5, 0, 32), false);
        PathBuilder recording = builders.get(1);
        // 32767 live points, alternating y between 0 and 1, followed by one far jump to x = 2000.
        for (int i = 0; i < 32767; i++) recording.addPoint(new UtmPoint(0, i % 2, 32), true);
        recording.addPoint(new UtmPoint(2000, 0, 32), true);
        assertEquals(5, builders.get(0).coords[2], 0);
        // pointCount counts stored values, so pointCount − 2 is the x of the last pair, which must
        // be the jump's 2000.
        assertEquals(2000, recording.coords[recording.pointCount - 2], 0);
    }

    /** A data-source store holding the first default gets only the others: each default is listed once. */
    @Test
    public void dataSourcesGetOnlyTheMissingDefaults() {
        String[] defaults = app.getResources().getStringArray(R.array.defaultdatasources);
        // A fresh store is installed as the shared instance and holds only the first default.
        DataSourceStore.instance = new DataSourceStore(app);
        DataSourceStore.instance.preferences.edit().putString("DataSource0", defaults[0]).commit();
        DataSourceManager sources = new DataSourceManager(null);
        sources.loadDefaultSources();
        // Cleared right after loading, so the static does not outlive this test.
        DataSourceStore.instance = null;
        // One entry per default: the stored first one is not added twice.
        assertEquals(defaults.length, sources.entries.size());
    }

    /** A tap on a sheet of the catalog map, where the grid geometry puts its cell, hits its hot spot and opens that sheet. */
    @Test
    public void tapOnCatalogSheetOpensThatSheet() throws Exception {
        waitFor("catalog", () -> app.premiumUnlocked);
        // The catalog map screen, not the main map.
        CatalogMapActivity catalog = Robolectric.buildActivity(CatalogMapActivity.class).setup().get();
        waitFor("catalog map", () -> catalog.mapReady);
        view = catalog.mapView;
        // The corner of grid cell [7][15] in map pixels, which must be the RQE02G sheet.
        PointF cell = ButtonBuilder.defaultLayout.innerPoints[7][15];
        double s = view.getScale();
        // Scrolls so that corner sits about 100 px from the view's top-left at the current scale.
        view.scrollTo((int) (cell.x * s) - 100, (int) (cell.y * s) - 100);
        // Taps 39 map pixels into the cell from its corner, converted to screen pixels by scale
        // and scroll: about 100 + 39 × scale on each axis.
        tap((float) ((cell.x + 39) * s - view.getScrollX()), (float) ((cell.y + 39) * s - view.getScrollY()));
        // The tap must start the product info screen with that sheet's code.
        Intent info = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("RQE02G", info.getStringExtra("product code"));
    }

    /** A saved, shown track of two points in colour 3; the map is opened once its layers are attached. */
    private long openMapWithSavedTrack(TrackDatabase db) throws InterruptedException {
        waitFor("catalog", () -> app.premiumUnlocked);
        db.getTracks();
        // A stored track that is not live; flag 1 shows it and colour index 3 is set before its
        // two points are added.
        long saved = db.insertTrack(false);
        db.updateTrack(saved, "Sella", "", 1, 3);
        point(db, saved, 46.5, 11.35, false);
        point(db, saved, 46.51, 11.36, false);
        openMap();
        // Tracks load after the map opens, so the group is waited for.
        waitFor("saved track", () -> view.locationOverlay.trackGroups.get(saved) != null);
        return saved;
    }

    private static void point(TrackDatabase db, long track, double lat, double lon, boolean live) {
        // Stores both the latitude and longitude and the UTM point from CoordinateConverter, with
        // the other values the same for every test point.
        db.insertPoint(lat, lon, 2000, CoordinateConverter.toUtm(lat, lon), "2024-07-01T08:00:00Z", track, live);
    }
}
