package com.evmerex.tabaccomapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation.CommunityResultCode;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.gps.GPSTrackService;
import com.evmerex.tabaccomapp.gps.TabaccoGPSTrackService;
import app.tracks.TrackDatabase;
import tracking.AppStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new instance, so the fix counter starts at zero and one track row is made per
 * test.
 */
public class TrackRecordingTest extends TrackTestBase {

    private LocationManager locations;
    private long trackId;
    private int fixes;

    /** Recording switched on as the map's record button does: a new track row, state REC_ON. */
    @Before
    public void startRecording() {
        // Permission, location feature and an enabled GPS provider are set up so the service can
        // request GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The row the fixes are expected under; points() counts by this id.
        trackId = db().insertTrack(true);
        app.appStatus.recordState = AppStatus.RecordState.REC_ON;
        // The state is saved as well as set, as the record button leaves it.
        app.appStatus.saveState(0);
    }

    private ServiceController<? extends GPSTrackService> controller;

    private <T extends GPSTrackService> T service(Class<T> type) {
        // Flags 0 and start id 1; a later start command uses id 2.
        ServiceController<T> c = Robolectric.buildService(type).create().startCommand(0, 1);
        // Kept so the @After method can destroy the service even when an assertion fails.
        controller = c;
        return c.get();
    }

    /** The service is destroyed so that GPSTrackService.instance does not outlive the test. */
    @After
    public void destroyService() {
        // Null when a test starts no service.
        if (controller != null) controller.destroy();
    }

    /** A GPS fix of the given accuracy, a kilometre north of the last one. */
    private void fix(float accuracy) {
        fixes++;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Latitude steps 0.01° per fix, about 1.11 km: the first fix is at 46.01, the second at
        // 46.02.
        l.setLatitude(46.0 + fixes * 0.01);
        l.setLongitude(11.0);
        l.setAltitude(1500 + fixes);
        l.setAccuracy(accuracy);
        // One minute per fix: the first is at 1_700_000_060_000 ms, which is 2023-11-14T22:14:20Z.
        l.setTime(1_700_000_000_000L + fixes * 60_000L);
        // Taken from the current clock, so the fix carries a current age.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(l);
        // Advancing two seconds lets the service handle the fix and run work it posts with shorter
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int points() {
        return count("SELECT count(*) FROM points WHERE track_id=?", trackId);
    }

    /** A fix better than the accuracy setting is stored under the recorded track and shown in the notification. */
    @Test
    public void fixStoredUnderRecordedTrack() {
        GPSTrackService service = service(GPSTrackService.class);
        fix(5);
        assertEquals(1, points());
        assertEquals("2023-11-14T22:14:20Z", text("SELECT date FROM points WHERE track_id=?", trackId));
        String shown = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(824823))
                .getContentText().toString();
        assertTrue(shown, shown.contains("46") && shown.contains("11"));
        // 80 m must be worse than the default accuracy setting, so the count stays at 1.
        fix(80);
        assertEquals(1, points());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.stopRecording();
    }

    /** Pause stores no fixes, resume stores them again, stop ends the service and releases the wake lock. */
    @Test
    public void pauseResumeStop() {
        GPSTrackService service = service(GPSTrackService.class);
        fix(5);
        service.pauseRecording();
        fix(5);
        fix(5);
        assertEquals(1, points());
        service.resumeRecording();
        // Read after resuming rather than taken as 1, so the check does not depend on whether
        // resuming stores a point itself.
        int resumed = points();
        fix(5);
        assertEquals(resumed + 1, points());
        service.stopRecording();
        // A fix after stopping must add nothing.
        fix(5);
        assertEquals(resumed + 1, points());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(824823));
    }

    /** With the safety setting on, the recorded points reach the server's safety folder within five minutes. */
    @Test
    public void safetyTrackSent() throws Exception {
        AtomicReference<CommunityResultCode> login = new AtomicReference<>();
        UserSession.login(app, "hiker", "alps2024", null, login::set);
        await(() -> login.get() != null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_safety_track_key), true).commit();
        File safety = new File(serverData(), "received/hiker/safety");
        // The folder persists across runs and tests and exists only after a first upload, so only
        // the increase is checked.
        int before = safety.exists() ? safety.list().length : 0;

        TabaccoGPSTrackService service = service(TabaccoGPSTrackService.class);
        fix(5);
        fix(5);
        // Five minutes of looper time let the upload timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> service.uploadedCount == 2);
        File[] sent = safety.listFiles();
        // Exactly one new file: both points go out in a single upload.
        assertEquals(before + 1, sent.length);
        String gpx = new String(Files.readAllBytes(java.util.Arrays.stream(sent)
                .max(java.util.Comparator.comparing(File::getName)).get().toPath()), "UTF-8");
        // 46.02 is the second fix, so the upload holds the latest point.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"46.02\" lon=\"11.0\">"));
        service.stopRecording();
    }

    /** For an account without the safety service the server's message is shown to the user. */
    @Test
    public void safetyServiceOffShowsMessage() {
        AtomicReference<CommunityResultCode> login = new AtomicReference<>();
        UserSession.login(app, "walker", "dolomiti", null, login::set);
        await(() -> login.get() != null);
        TabaccoGPSTrackService service = service(TabaccoGPSTrackService.class);
        fix(5);
        // Switched on only after the service has started, so the change has to reach the running
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_safety_track_key), true).commit();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Il servizio di sicurezza non e' attivo per il tuo account.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.uploadedCount);
        service.stopRecording();
    }

    /** A store built again while recording, as at the app's start, finds the track being recorded. */
    @Test
    public void storeBuiltWhileRecordingFindsTheTrack() {
        GPSTrackService service = service(GPSTrackService.class);
        fix(5);
        // A new store rather than app.recorder, opened as at the app's start.
        TrackDatabase store = new TrackDatabase(app);
        store.open();
        assertEquals(trackId, store.currentTrack.id);
        service.stopRecording();
    }

    /** A track started after the list was read can still be named. */
    @Test
    public void trackMissingFromTheListIsNamed() {
        // The list is read before the insert, so the new track is not in it.
        db().getTracks();
        long id = db().insertTrack(true);
        db().updateTrack(id, "Sassolungo", "", 1, 0);
        assertEquals("Sassolungo", text("SELECT name FROM tracks WHERE _id=?", id));
    }

    /** A destroyed service stores no more fixes, and switching the safety setting on starts no uploads for it. */
    @Test
    public void destroyedServiceListensNoMore() {
        TabaccoGPSTrackService service = service(TabaccoGPSTrackService.class);
        fix(5);
        controller.destroy();
        // A fix after destroy must add no point.
        fix(5);
        assertEquals(1, points());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_safety_track_key), true).commit();
        assertNull(service.uploadHandler);
    }

    /** A second start with the safety setting on keeps one upload loop. */
    @Test
    public void secondStartKeepsOneUploadLoop() {
        // Switched on before the first start, so that start already schedules the upload task.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_safety_track_key), true).commit();
        TabaccoGPSTrackService service = service(TabaccoGPSTrackService.class);
        Handler first = service.uploadHandler;
        controller.startCommand(0, 2);
        // This fails only when the handler was replaced while the old one still holds the task,
        // which would be two loops.
        assertFalse(first != service.uploadHandler && first.hasCallbacks(service.uploadTask));
        service.stopRecording();
    }
}
