/*
 * Base for map screen tests on a phone with GPS. Before each test it grants fine location, adds
 * the location feature and enables the GPS provider. Both before and after each test it clears the
 * static GPS service, accuracy and login state, so no test sees another's. openMap builds
 * MapViewActivity and polls until mapReady. The location helper sends a position through the
 * shadow LocationManager, so it reaches the app the way the system would deliver it, then idles;
 * waitFor gives conditions up to 90 seconds.
 */
package com.evmerex.tabaccomapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.gps.GPSTrackService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.catalog.Product;
import gps.GpsUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone with GPS and location permission; opens the map screen and sends it GPS fixes. */
public abstract class MapScreenBase extends AppTestBase {

    protected LocationManager locationManager;

    @Before
    @After
    public void noFixNoServiceNoUser() {
        // These are statics that outlive a single activity, hence the reset on both sides of each
        // test.
        GPSTrackService.instance = null;
        GpsUtils.lastAccuracy = GpsUtils.ACCURACY_NONE;
        UserSession.loggedIn = false;
        UserSession.username = UserSession.password = UserSession.email = "";
    }

    @Before
    public void phoneWithGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Kept so tests can drive the opened screen's lifecycle, for example to deliver a new intent.
     */
    protected ActivityController<MapViewActivity> mapController;

    protected MapViewActivity openMap(Intent intent) {
        mapController = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
        MapViewActivity map = mapController.get();
        // The map waits for the products, which the app loads after copying its bundled catalog.
        waitFor(() -> map.mapReady);
        return map;
    }

    protected MapViewActivity openMap() {
        return openMap(new Intent(app, MapViewActivity.class));
    }

    /** A sheet bought and downloaded at version 1 whose catalog version is now 2: one update. */
    protected void oneUpdateAvailable() {
        waitFor(() -> app.premiumUnlocked);
        Product sheet = app.updateManager.products.findByCode("RQW07H");
        sheet.setPurchased(true, 1);
        sheet.setDownloaded(true, 1);
        // loadProducts must report success after the sheet's state has changed.
        assertTrue(app.updateManager.loadProducts());
    }

    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(1500);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Delivered to the listeners registered on the LocationManager; the main looper then runs
        // for 50 ms.
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Unlike MapEngineTest.waitFor, this loop simply stops at the 90-second deadline. One more
        // idle and a single assert then decide, so a condition met by that last idle still passes.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
