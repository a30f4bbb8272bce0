package com.evmerex.tabaccomapp;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;

import java.util.function.BooleanSupplier;

import app.touch.Waypoint;
import app.tracks.TrackDatabase;
import geo.CoordinateConverter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stores tracks and waypoints through the app's own TrackDatabase, as recording and the map do. */
public abstract class TrackTestBase extends AppTestBase {

    /** FileProvider keeps its roots in a static cache, which would hold the previous test's folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // A private field of androidx; a renamed field makes every test fail here.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    protected TrackDatabase db() {
        // The app's own instance, so tests see what services and screens write.
        return app.recorder;
    }

    /** A saved track (colour 3, shown) with points given as latitude, longitude, altitude triples. */
    protected long addTrack(String name, double... latLonAlt) {
        db().getTracks();
        long id = db().insertTrack(false);
        db().updateTrack(id, name, "notes " + name, 1, 3);
        // A trailing incomplete triple is ignored.
        for (int i = 0; i + 2 < latLonAlt.length; i += 3) {
            db().insertPoint(latLonAlt[i], latLonAlt[i + 1], (float) latLonAlt[i + 2],
                    CoordinateConverter.toUtm(latLonAlt[i], latLonAlt[i + 1]), "2024-07-01T08:0" + i / 3 + ":00Z", id, false);
        }
        return id;
    }

    /** A saved waypoint (icon 5, shown) of the given track, or loose with trackId -1. */
    protected Waypoint addWaypoint(String name, long trackId, double lat, double lon) {
        Waypoint w = new Waypoint(0, name, "descr " + name, 5, (float) lat, (float) lon,
                CoordinateConverter.toUtm(lat, lon), trackId, true, false, "2024-07-01T09:00:00Z");
        w.altitude = 2100;
        db().createWaypointRecord(w);
        return w;
    }

    /** Reads the stored lists again, as the app does at its next start. */
    protected void reload() {
        // Cleared so that loadTracks reads the tables again instead of keeping the loaded lists.
        db().tracksLoaded = false;
        db().loadTracks();
    }

    private Cursor query(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery binds only strings, so ids are passed as their decimal text.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        Cursor c = db().db.rawQuery(sql, a);
        // An empty result makes getInt and getString throw; count(*) always gives one row.
        c.moveToFirst();
        return c;
    }

    protected int count(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.getInt(0);
        }
    }

    protected String text(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.getString(0);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier done) {
        // A wall-clock limit; the sleep lets background threads such as network calls progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs callbacks posted by the final background step before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", done.getAsBoolean());
    }
}
