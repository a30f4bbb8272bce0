/*
 * Robolectric tests for the augmented-reality screen, run from a fixed mountain position with
 * location and camera permissions granted, a fake accelerometer and compass registered, and the
 * display turned to landscape. Each test gets a freshly set-up activity and ends by pausing,
 * stopping and destroying it. The screen's results are read from the static
 * AugmentedRealityActivity.state. The shown helper draws overlay frames until the place query
 * reports READY, so the button tests compare the set of visible names after each click. Other
 * tests feed sensor readings, compass accuracy changes or a failing place provider straight into
 * the activity.
 */
package com.evmerex.tabaccomapp.augmentedreality;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evmerex.tabaccomapp.AppTestBase;
import com.evmerex.tabaccomapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.arview.CameraCompat;
import app.provider.ProviderRegistry;
import app.provider.ResultProvider;
import app.toponym.NameCursor;
import app.toponym.ToponymCursor;
import ar.brasalor.QueryManager;
import ar.brasalor.QueryRequest;
import ar.brasalor.QueryResult;
import ar.brasalor.RequestKey;
import geometry.camera.VirtualCamera;
import poi.PointOfInterest;
import sources.DataSourceEntry;
import sources.DataSourceEntry.FilterType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets the overlay draw onto the real 800 by 480 bitmap below, whose centre
 * (400, 240) the compass test measures against.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AugmentedRealityActivityTest extends AppTestBase {

    private ActivityController<AugmentedRealityActivity> controller;
    private AugmentedRealityActivity activity;
    /**
     * Shadow sensors added to the SensorManager in setUp; the compass test sends its readings from
     * these same objects to the activity's listeners.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * Target of every overlay draw; the compass test expects a due-north point near x 400 and y
     * 240, the centre of this canvas.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

    @Before
    public void standAtPassoPordoi() throws Exception {
        // Granted before the activity is built, so it can use location and camera from its first
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // A fix with 5 m accuracy and the current time, handed to the LocationManager before the
        // activity starts.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.4880);
        here.setLongitude(11.8120);
        here.setAltitude(2239);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(compass);
        // a phone held in landscape; the rotation is cached per process
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Clearing the cache makes the next read pick up ROTATION_90 instead of a value left by an
        // earlier test in the same process.
        CameraCompat.cachedRotation = null;
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // Waits at most 250 passes of 20 ms, about 5 s, for the application's storage to exist;
        // the loop ends without failing if it never appears.
        for (int i = 0; i < 250 && app.storage == null; i++) {
            Thread.sleep(20);
        }
        // setup() takes the activity through create, start and resume to visible, so its sensors
        // and queries are live when a test body begins.
        controller = Robolectric.buildActivity(AugmentedRealityActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        // pausing stops the activity's query worker thread
        controller.pause().stop().destroy();
    }

    /** Draws overlay frames until the places have arrived; returns the names shown. */
    private Set<String> shown() throws InterruptedException {
        // One frame per pass, then the progress check; after 250 passes 20 ms apart, about 5 s,
        // the visible list is read even if READY never came.
        for (int i = 0; i < 250; i++) {
            activity.overlayView.draw(canvas);
            if (AugmentedRealityActivity.state.progress.value == ARState.READY) {
                break;
            }
            Thread.sleep(20);
        }
        // Fails the test if the activity flagged an error while loading, before any names are
        // compared.
        assertFalse(activity.errorReported);
        Set<String> names = new HashSet<>();
        // Names go into a set, so the order of the visible list doesn't matter to the comparisons.
        for (PointOfInterest place : AugmentedRealityActivity.state.visible) {
            names.add(place.getName());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, so state already reflects the click
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job: the AR view labels the places of the chosen range and enabled categories. */
    @Test
    public void showsPlacesOfChosenRangeAndCategories() throws Exception {
        assertEquals(set("Passo Pordoi", "Piz Boè", "Rifugio Capanna Fassa", "Rifugio Boè", "Canazei",
                "Passo Sella", "Arabba"), shown());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarAR).getVisibility());
        for (PointOfInterest place : AugmentedRealityActivity.state.visible) {
            if (place.getName().equals("Piz Boè")) {
                // the distance's digits come from the platform's DecimalFormat("@#"), which the JVM does not know
                assertTrue(((ArPointOfInterest) place).labelString.matches("Piz Boè \\(.+km\\)"));
            }
        }

        // The Cime button switches its category off: the expected set is the first one without Piz
        // Boè.
        click(R.id.buttonARCime);
        assertEquals(set("Passo Pordoi", "Rifugio Capanna Fassa", "Rifugio Boè", "Canazei", "Passo Sella", "Arabba"),
                shown());

        // A new range replaces the whole set, while the category switched off by the Cime click
        // stays off.
        click(R.id.buttonAR5_10);
        assertEquals(set("Passo Campolongo", "Passo Gardena"), shown());
        // Range 20+ first, then a second Cime click, which turns that category back on, so names
        // such as Civetta and Ortles are expected.
        click(R.id.buttonAR20_);
        click(R.id.buttonARCime);
        assertEquals(set("Civetta", "Cortina d'Ampezzo", "Monte Pelmo", "Bressanone", "Monte Cristallo", "Antelao",
                "Bolzano", "Brunico", "Cima Grande di Lavaredo", "Belluno", "Merano", "Trento", "Ortles"), shown());
    }

    /** A range change keeps the categories the user switched off. */
    @Test
    public void rangeChangeKeepsCategoriesSwitchedOff() {
        // Rifugi is switched off before any range change; each later range click must leave
        // RIFUGIO off while PASSO and ABITATO stay on.
        click(R.id.buttonARRifugi);
        click(R.id.buttonAR10_20);
        assertFalse(AugmentedRealityActivity.state.isFilterEnabled(FilterType.RIFUGIO));
        assertTrue(AugmentedRealityActivity.state.isFilterEnabled(FilterType.PASSO));
        assertTrue(AugmentedRealityActivity.state.isFilterEnabled(FilterType.ABITATO));
        click(R.id.buttonAR0_5);
        assertFalse(AugmentedRealityActivity.state.isFilterEnabled(FilterType.RIFUGIO));
    }

    /** Job: a tap on the camera preview slides the filter bar in, a second tap out. */
    @Test
    public void tapOnPreviewTogglesFilterBar() {
        View bar = activity.findViewById(R.id.linearLayoutARBars);
        click(R.id.ar_camera_preview_layout);
        // The 300 ms idle lets the slide posted on the main looper finish before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(R.id.ar_camera_preview_layout);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Facing magnetic north in landscape, a peak due north shows left of centre by the declination. */
    @Test
    public void compassAndGravityTurnTheView() throws Exception {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Sixty identical pairs of readings: gravity along the device x axis for the landscape
        // hold, and a magnetic vector with no y part.
        for (int i = 0; i < 60; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0, 0}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{-42f, 0, -21f}).build());
        }
        // Drawing until READY fills state.camera and state.lastLocation from the sensors and the
        // fix.
        shown();
        VirtualCamera camera = AugmentedRealityActivity.state.camera;
        Location here = AugmentedRealityActivity.state.lastLocation;
        // Declination at the standing point from the platform's field model for the current time.
        float declination = new GeomagneticField(46.4880f, 11.8120f, 2239f, System.currentTimeMillis()).getDeclination();
        // Test points 0.09° of latitude due north and due south of the standing point, at its
        // longitude and altitude.
        ArPointOfInterest north = new ArPointOfInterest("N", "N", 46.5780, 11.8120, 2239, 1, FilterType.CIMA);
        ArPointOfInterest south = new ArPointOfInterest("S", "S", 46.3980, 11.8120, 2239, 1, FilterType.CIMA);
        north.onLocationChanged(here);
        north.projectToScreen(camera, 0, 0);
        south.onLocationChanged(here);
        south.projectToScreen(camera, 0, 0);
        assertTrue(north.inView);
        // The centre x 400 moved left by focalLength × tan(declination), within 3 px; with a 3°
        // declination and focal length 500 that is about 400 − 26.2 = 373.8.
        assertEquals(400 - camera.focalLength * Math.tan(Math.toRadians(declination)), north.projectedPos.x, 3);
        assertEquals(240, north.projectedPos.y, 3);
        // The point behind the viewer must not be projected into view.
        assertFalse(south.inView);
    }

    /** Job: an unreliable compass is reported once. */
    @Test
    public void unreliableCompassIsReportedOnce() {
        // The repeated report changes nothing: exactly one toast is expected.
        activity.onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_UNRELIABLE);
        activity.onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Compass data unreliable. Please recalibrate compass.", ShadowToast.getTextOfLatestToast());
    }

    /** Places that cannot be built make a failed answer, which the view asks again for. */
    @Test
    public void placesThatCannotBeBuiltMakeAFailedAnswer() {
        // Puts into the shared registry a PASSO provider that closes the row cursor and throws;
        // the finally block removes the entry even when an assertion fails.
        ProviderRegistry.getInstance().providers.put(FilterType.PASSO, new ResultProvider(FilterType.PASSO) {
            @Override
            public List<PointOfInterest> buildPlaces(ToponymCursor rows, NameCursor names) throws Exception {
                rows.close();
                throw new Exception("no such table: names");
            }
        });
        try {
            // The query runs directly on the test thread through the activity's QueryManager.
            QueryManager queries = (QueryManager) activity.getArSensors().owner.getQueryManager();
            DataSourceEntry passes = new DataSourceEntry("Passes", "2", "PASSO", "true");
            RequestKey key = new RequestKey(new QueryRequest(passes, ""));
            QueryResult answer = queries.executeQuery(key);
            // failed, under its own id, so the view counts it and asks again
            assertTrue(answer.failed);
            assertEquals(key.id, answer.requestId);
        } finally {
            ProviderRegistry.getInstance().providers.remove(FilterType.PASSO);
        }
    }
}
