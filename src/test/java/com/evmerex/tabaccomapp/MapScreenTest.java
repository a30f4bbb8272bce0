/*
 * Checks what the map screen shows and starts when it is used as a person would use it. Tests open
 * it through MapScreenBase and send it locations, sensor events or intents, or click its buttons
 * and menu items. They then read back texts, toasts, popups, started activities and stored
 * waypoint rows through Robolectric shadows. Settings are set through the real settings screen or
 * shared preferences before the map opens. One test sets the static place-name busy flag and
 * restores it in a finally block.
 */
package com.evmerex.tabaccomapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.database.Cursor;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;
import com.evmerex.tabaccomapp.camera.CameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import app.toponym.ToponymDatabaseHelper;
import app.ui.MapCenterLayoutListener;
import geo.UtmPoint;
import mapview.TabaccoMapView;
import app.touch.WaypointIcons;
import popup.MapLegendPopup;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapScreenTest extends MapScreenBase {

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(MapViewActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMapOnceTheProductsHaveLoaded() {
        MapViewActivity map = openMap();
        assertTrue(app.premiumUnlocked);
        // Child 1 of the switcher is shown once the map is ready, and the map view is the
        // container's first child.
        assertEquals(1, ((ViewSwitcher) map.findViewById(R.id.mapViewSwitch)).getDisplayedChild());
        ViewGroup container = map.findViewById(R.id.mapViewContainer);
        assertEquals(R.id.map_view, container.getChildAt(0).getId());
    }

    @Test
    public void positionPanelShowsDegreesAltitudeAndAccuracy() {
        MapViewActivity map = openMap();
        // Latitude 46.5 and longitude 12.1, at the 1500 m altitude and 5 m accuracy the base class
        // sets.
        fix(46.5, 12.1);
        // Degrees are shown with four decimals.
        assertEquals("46.5000°", text(map, R.id.textViewLatitude));
        assertEquals("12.1000°", text(map, R.id.textViewLongitude));
        assertEquals("1500 m", text(map, R.id.textViewAltitude));
        // An accuracy of 5 m shows the high-accuracy icon.
        assertEquals(R.drawable.gps_accuracy_high,
                shadowOf(((ImageView) map.findViewById(R.id.imageViewGPSAccuracy)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void positionPanelShowsUtmWhenChosenInSettings() {
        // The preference is set through the real settings screen, so it is stored before the map
        // is opened.
        TabaccoSettingsActivity settings = Robolectric.buildActivity(TabaccoSettingsActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        ((ListPreference) screen.findPreference(app.getString(R.string.pref_coord_type_key))).setValue("utm");
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        // The same place in UTM zone 33; the UTM intent test below reuses these values.
        assertEquals("N 5153690 m (zone 33)", text(map, R.id.textViewLatitude));
        assertEquals("E 277482 m", text(map, R.id.textViewLongitude));
    }

    @Test
    public void bearingShowsTheCompassHeading() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(gravity);
        sensors.addSensor(magnetic);
        MapViewActivity map = openMap();
        // Gravity acts only along +z, with the device flat and face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        // Lying flat with magnetic north to the device's left: the top of the screen faces east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-20, 0, -40}).build());
        assertEquals("90°", text(map, R.id.textViewBearing));
    }

    @Test
    public void cameraButtonOpensTheCameraWithTheLastFixAndTheArView() {
        // The camera permission and the camera and compass features are all set before the map
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        MapViewActivity map = openMap();
        View button = map.findViewById(R.id.imageButtonAR);
        // The button gets its listener after the screen opens, so the test waits for it.
        waitFor(button::hasOnClickListeners);
        // A location arrives first, so the camera intent carries its latitude and altitude.
        fix(46.5, 12.1);
        button.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.imageViewStartCamera).performClick();
        Intent camera = shadowOf(map).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(46.5, camera.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(1500, camera.getIntExtra("alt", 0));
        // Camera id 0 is expected.
        assertEquals(0, camera.getIntExtra("CAMERA_ID", -1));
        // A second click opens the popup again, this time to start the augmented reality screen.
        button.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.imageViewStartAR).performClick();
        assertEquals(AugmentedRealityActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followButtonTogglesAndIsRemembered() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        View follow = map.findViewById(R.id.imageButtonFollow);
        // The button is enabled once a location has arrived.
        assertTrue(follow.isEnabled());
        follow.performClick();
        // Following is stored under "follow" in the appStatus preferences, and the button is drawn
        // fully opaque.
        assertTrue(app.getSharedPreferences("appStatus", 0).getBoolean("follow", false));
        assertEquals(1.0f, follow.getAlpha(), 0f);
        follow.performClick();
        // The default is true, so this passes only if false was stored, not if the key is missing.
        assertFalse(app.getSharedPreferences("appStatus", 0).getBoolean("follow", true));
        assertEquals(0.5f, follow.getAlpha(), 0f);
    }

    @Test
    public void opensCentredOnGivenCoordinates() {
        // Type 3 sends latitude and longitude as a double array.
        Intent intent = new Intent(app, MapViewActivity.class)
                .putExtra("coordinateType", 3)
                .putExtra("Coords", new double[]{46.5, 12.1});
        MapViewActivity map = openMap(intent);
        idle();
        Point expected = map.mapView.geoToPoint(46.5, 12.1, false);
        double scale = map.mapView.getScale();
        // centerPoint is the place's map pixel times the scale, truncated to an int.
        assertEquals((int) (expected.x * scale), map.mapView.centerPoint.x);
        assertEquals((int) (expected.y * scale), map.mapView.centerPoint.y);
        // No off-map notice appears for a place on the map.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void utmCoordinatesSentToTheOpenMapCentreItOnTheSamePlace() {
        // The screen must already be open; the controller then pauses and stops it, delivers the
        // new intent, restarts it and resumes it.
        MapViewActivity map = openMap();
        // As from a track's details: the map comes back to the front with the new intent.
        mapController.pause().stop().newIntent(new Intent(app, MapViewActivity.class)
                .putExtra("coordinateType", 2)
                .putExtra("easting", 277482f)
                .putExtra("northing", 5153690f)
                .putExtra("zoneNum", 33)).restart().start().resume();
        idle();
        // Type 2 gives easting and northing as floats and the zone as an int. They are the UTM
        // form of 46.5, 12.1 shown earlier, so the centre must match within 2 px.
        Point expected = map.mapView.geoToPoint(46.5, 12.1, false);
        double scale = map.mapView.getScale();
        assertEquals(expected.x * scale, map.mapView.centerPoint.x, 2);
        assertEquals(expected.y * scale, map.mapView.centerPoint.y, 2);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void pointOutsideTheMapIsRefusedWithANotice() {
        Intent intent = new Intent(app, MapViewActivity.class)
                .putExtra("coordinateType", 3)
                .putExtra("Coords", new double[]{41.9, 12.5});
        openMap(intent);
        idle();
        // A place off the map leaves the outside-the-map notice as the latest toast.
        assertEquals(app.getString(R.string.coordinates_outside_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchIsBlockedWhileThePlaceNamesAreBusy() {
        MapViewActivity map = openMap();
        // Waits until storage exists and the place-name database is idle, so the flag set next is
        // the only reason search is refused.
        waitFor(() -> app.storage != null && !ToponymDatabaseHelper.busy);
        ToponymDatabaseHelper.busy = true;
        try {
            assertFalse(map.onSearchRequested());
            assertFalse(map.searchMenuItem.isActionViewExpanded());
            assertEquals(app.getString(R.string.toponyms_db_is_being_updated), ShadowToast.getTextOfLatestToast());
        } finally {
            // Reset in finally, so a failed assert does not leave search blocked for later tests.
            ToponymDatabaseHelper.busy = false;
        }
        // With the flag clear, the same request opens the search view.
        assertTrue(map.onSearchRequested());
        assertTrue(map.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void legendButtonOpensTheLegend() {
        MapViewActivity map = openMap();
        map.findViewById(R.id.imageButtonLegend).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup must be the legend's own class and already showing.
        assertTrue(popup instanceof MapLegendPopup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void tracksAndSettingsButtonsOpenTheirScreens() {
        MapViewActivity map = openMap();
        // The tracks button is the first child of the bar's first child and settings is the bar's
        // second child, so a layout change moves these indices.
        ViewGroup bar = map.findViewById(R.id.bottomButtonBar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(TabaccoTracksListActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        bar.getChildAt(1).performClick();
        assertEquals(TabaccoSettingsActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateBadgeShowsTheNumberOfUpdates() {
        MapViewActivity map = openMap();
        // With no updates at first, the badge is hidden.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.textViewBadge).getVisibility());
        oneUpdateAvailable();
        // A second map screen is opened, so the badge is read from one built after the update was
        // set up.
        TextView badge = openMap().findViewById(R.id.textViewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertBadgeAboveItsButton(badge);
    }

    @Test
    public void waypointOfTheChosenTypeIsStored() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        // The waypoint menu item opens a grid of icons.
        assertTrue(map.optionsMenu.performIdentifierAction(R.id.buttonWaypoint, 0));
        PopupWindow grid = shadowOf(app).getLatestPopupWindow();
        assertTrue(grid.isShowing());
        // The fourth icon, index 3, is the type stored in the image column.
        grid.getContentView().findViewById(WaypointIcons.gridIds[3]).performClick();
        // Choosing an icon closes the grid.
        assertFalse(grid.isShowing());
        // Columns by index: 0 id, 1 image, 2 latitude, 3 longitude, 4 track id, 5 name. The newest
        // row is the last one.
        Cursor row = app.recorder.db.rawQuery("SELECT _id, image, latitude, longitude, track_id, name FROM waypoints", null);
        assertTrue(row.moveToLast());
        // The name is the shadow clock's time formatted as d/M/yyyy-HH:mm:ss; both sides use the
        // same default locale and time zone.
        assertEquals(new SimpleDateFormat("d/M/yyyy-HH:mm:ss").format(new Date(ShadowSystem.currentTimeMillis())), row.getString(5));
        assertEquals(3, row.getInt(1));
        assertEquals(46.5, row.getDouble(2), 1e-4);
        assertEquals(12.1, row.getDouble(3), 1e-4);
        // A track id of -1 means the waypoint is tied to no track.
        assertEquals(-1, row.getLong(4));
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(AddDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen opens with add type 2 and the new row's id.
        assertEquals(2, details.getIntExtra("addType", 0));
        assertEquals(row.getLong(0), details.getLongExtra("id", -1));
        row.close();
    }

    /** Centring on a place while the map cannot yet convert coordinates shows the toast, as for a place off the map. */
    @Test
    public void centringBeforeTheMapConvertsShowsTheToast() {
        MapViewActivity map = openMap();
        // A fresh map view replaces the screen's ready one before the listener runs.
        map.mapView = new TabaccoMapView(map, 1, 0.1, 1.5, app);
        Toast toast = Toast.makeText(map, R.string.coordinates_outside_map, Toast.LENGTH_LONG);
        // onGlobalLayout is called directly rather than waiting for a layout pass; the toast
        // passed in must be the one shown.
        new MapCenterLayoutListener(map, map.findViewById(R.id.mapViewContainer), new UtmPoint(700000, 5100000, 32), toast).onGlobalLayout();
        assertSame(toast, ShadowToast.getLatestToast());
    }
}
