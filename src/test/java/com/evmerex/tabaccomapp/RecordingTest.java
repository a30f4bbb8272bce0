/*
 * Tests the map screen's record and pause menu items by checking what each press leaves behind:
 * rows in the tracks table, the "rec" and "pau" flags in the "appStatus" preferences, the service
 * start request and the details activity started on stop. Each test opens the map, usually
 * supplies a position with fix, and presses items through press, which idles the main looper so
 * the work a click posts has finished before anything is asserted. Robolectric only records
 * service start requests, so startRecording takes the Intent the map queued and builds
 * TabaccoGPSTrackService from it itself.
 */
package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.LocationManager;

import com.evmerex.tabaccomapp.gps.GPSTrackService;
import com.evmerex.tabaccomapp.gps.TabaccoGPSTrackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tracking.AppStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingTest extends MapScreenBase {

    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests read the "rec" and "pau" booleans of this file as
     * the stored recording and pause flags.
     */
    private SharedPreferences status() {
        return app.getSharedPreferences("appStatus", 0);
    }

    private long tracks() {
        // Counts rows of the tracks table in the recorder's database, so a test can compare the
        // count before and after a press.
        return DatabaseUtils.queryNumEntries(app.recorder.db, "tracks");
    }

    private static void press(MapViewActivity map, int item) {
        // performIdentifierAction returns false when no menu item has that id, so the assertion
        // fails on a missing item; idle then runs what the click posted.
        assertTrue(map.optionsMenu.performIdentifierAction(item, 0));
        idle();
    }

    /** Presses record and lets the system start the service the map asked for. */
    private GPSTrackService startRecording(MapViewActivity map) {
        press(map, R.id.buttonRec);
        Intent service = shadowOf(map).getNextStartedService();
        assertEquals(TabaccoGPSTrackService.class.getName(), service.getComponent().getClassName());
        // create followed by startCommand with flags 0 and start id 1 follows the system's start
        // sequence, and the map's own Intent is passed so the service gets its extras.
        return Robolectric.buildService(TabaccoGPSTrackService.class, service).create().startCommand(0, 1).get();
    }

    @Test
    public void recordStartsATrackAndStopOpensItsDetails() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        long before = tracks();
        GPSTrackService service = startRecording(map);
        // One press of record must insert exactly one track row.
        assertEquals(before + 1, tracks());
        assertTrue(status().getBoolean("rec", false));
        // The new track is taken as the highest _id, on the assumption that the row just inserted
        // has the largest id.
        long trackId = DatabaseUtils.longForQuery(app.recorder.db, "SELECT max(_id) FROM tracks", null);
        press(map, R.id.buttonRec);
        assertFalse(status().getBoolean("rec", true));
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(AddDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("addType", 0));
        // getLongExtra defaults to -1, so a missing id extra fails the comparison instead of
        // matching by chance.
        assertEquals(trackId, details.getLongExtra("id", -1));
        // The service ends itself with stopSelf rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseAndResumeAreRememberedAndStopEndsThePause() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        GPSTrackService service = startRecording(map);
        press(map, R.id.buttonPause);
        assertTrue(status().getBoolean("pau", false));
        // While paused, the service is removed from its tracker's listeners, so no fixes reach it;
        // resuming adds it back.
        assertFalse(service.tracker.listeners.contains(service));
        press(map, R.id.buttonPause);
        assertFalse(status().getBoolean("pau", true));
        assertTrue(service.tracker.listeners.contains(service));
        // Pause is switched on again before stop, to check that stopping also clears "pau".
        press(map, R.id.buttonPause);
        press(map, R.id.buttonRec);
        assertFalse(status().getBoolean("pau", true));
    }

    @Test
    public void switchingGpsOffWhileRecordingEndsTheTrack() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        startRecording(map);
        // Turns the GPS provider off through the shadow location manager; idle lets the map react
        // to the change.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(app.getString(R.string.gps_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(status().getBoolean("rec", true));
        assertEquals(AddDetailsActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseDoesNothingWhileNotRecording() {
        MapViewActivity map = openMap();
        fix(46.5, 12.1);
        press(map, R.id.buttonPause);
        assertEquals(AppStatus.PauseState.PAUSE_OFF, map.recordingState.pauseState);
        // A pause press while not recording must not write the "pau" key at all, not even as
        // false.
        assertFalse(status().contains("pau"));
    }

    @Test
    public void recordingIsRefusedWithoutAGpsFix() {
        // No fix is supplied here, so starting must be refused.
        MapViewActivity map = openMap();
        long before = tracks();
        press(map, R.id.buttonRec);
        assertEquals(app.getString(R.string.cant_start), ShadowToast.getTextOfLatestToast());
        assertEquals(before, tracks());
        assertFalse(status().getBoolean("rec", false));
        // getNextStartedService returns null when no start request was queued.
        assertNull(shadowOf(map).getNextStartedService());
    }

    @Test
    public void aRecordingFlagLeftWithoutItsServiceIsClearedWhenTheMapOpens() {
        // Saves REC_ON before the map opens while no GPSTrackService exists, as if a flag had been
        // left behind; opening the map must reset it.
        app.appStatus.recordState = AppStatus.RecordState.REC_ON;
        app.appStatus.saveState(0);
        MapViewActivity map = openMap();
        assertFalse(map.recordingState.isRecording());
        assertFalse(status().getBoolean("rec", true));
    }
}
