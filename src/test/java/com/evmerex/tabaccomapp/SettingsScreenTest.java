/*
 * Tests the settings screen hosted by TabaccoSettingsActivity: the preference summaries, GPS
 * settings reaching the static fields read by the tracker and the recording service, GPS items
 * disabled after a refused permission, logout, and the update count on the restore entry.
 * openSettings builds the activity through its full lifecycle, idles the looper and fetches the
 * SettingsFragment from pref_container. Each test then works on preferences directly by key and
 * expects the fragment to react at once.
 */
package com.evmerex.tabaccomapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.gps.GPSTrackService;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.ui.SettingsFragment;
import tracking.LocationTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreenTest extends MapScreenBase {

    private SettingsFragment openSettings() {
        TabaccoSettingsActivity activity = Robolectric.buildActivity(TabaccoSettingsActivity.class).setup().get();
        idle();
        // The cast assumes the fragment in pref_container is a SettingsFragment; a different
        // fragment there fails with a ClassCastException.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pref_container);
    }

    private static String summary(SettingsFragment settings, String key) {
        CharSequence summary = settings.findPreference(key).getSummary();
        // A preference with no summary gives null instead of throwing on toString.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void summariesShowTheStoredValuesAndFollowChanges() {
        SettingsFragment settings = openSettings();
        // Expected summaries for the stored defaults: 50 meters for the filter, 10 meters for the
        // frequency and Ball for the marker.
        assertEquals("50 meters", summary(settings, "pref_gps_filter_key"));
        assertEquals("10 meters", summary(settings, "pref_gps_freq_key"));
        assertEquals("Ball", summary(settings, "pref_marker_key"));
        ((ListPreference) settings.findPreference("pref_gps_filter_key")).setValue("1000000");
        // The value 1000000 is shown by its entry label, Record all points, not as a raw number of
        // meters.
        assertEquals("Record all points", summary(settings, "pref_gps_filter_key"));
        ((ListPreference) settings.findPreference("pref_marker_key")).setValue("1");
        // Likewise the marker value "1" is shown as Arrow.
        assertEquals("Arrow", summary(settings, "pref_marker_key"));
    }

    @Test
    public void gpsSettingsReachTheRunningTrackerAtOnce() {
        SettingsFragment settings = openSettings();
        ((ListPreference) settings.findPreference("pref_gps_filter_key")).setValue("20");
        // The chosen filter value 20 must reach GPSTrackService.accuracyThreshold as 20f; a delta
        // of 0 demands an exact match.
        assertEquals(20f, GPSTrackService.accuracyThreshold, 0f);
        ((ListPreference) settings.findPreference("pref_gps_freq_key")).setValue("50");
        assertEquals(50, LocationTracker.updateInterval);
        // The frequency value 50 becomes both LocationTracker.updateInterval and the minimum
        // update distance of the first gps request held by the location manager, so the tracker is
        // registered again with the new value.
        assertEquals(50f, shadowOf(locationManager).getLocationRequests("gps").get(0).getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void refusedLocationPermissionDisablesTheGpsOptions() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsFragment settings = openSettings();
        // The fragment's permission callback is called directly with a denial, as the system would
        // call it after a refused request.
        settings.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(settings.findPreference("pref_gps_filter_key").isEnabled());
        assertFalse(settings.findPreference("pref_gps_freq_key").isEnabled());
        // All three GPS-dependent entries, including the safety track one, must be disabled.
        assertFalse(settings.findPreference(app.getString(R.string.pref_safety_track_key)).isEnabled());
    }

    @Test
    public void logoutClearsTheStoredUserAndOpensTheLogin() {
        UserSession.username = "hiker";
        UserSession.password = "alps2024";
        UserSession.loggedIn = true;
        // A logged-in user is saved first, so logout has stored data to clear.
        UserSession.save(app);
        SettingsFragment settings = openSettings();
        settings.findPreference(app.getString(R.string.pref_logout_key)).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The logout click opens a confirmation AlertDialog, and its positive button confirms the
        // logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // restore returns false once nothing is stored, and the in-memory password is emptied as
        // well.
        assertFalse(UserSession.restore(app));
        assertEquals("", UserSession.password);
        Intent login = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(LoginFlowActivity.class.getName(), login.getComponent().getClassName());
        // The login Intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void restoreEntryShowsTheNumberOfUpdates() {
        oneUpdateAvailable();
        SettingsFragment settings = openSettings();
        // With one update reported by oneUpdateAvailable, the summary uses the singular wording.
        assertEquals("1 update available", summary(settings, "pref_restore_key"));
    }
}
