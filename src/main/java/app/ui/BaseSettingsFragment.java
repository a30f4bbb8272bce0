/*
 * Shows the preferences screen and keeps each GPS and marker preference summary matched to its
 * stored value. onCreatePreferences loads the XML, disables options the device rules out, creates
 * the tracker if GPS is available, and fills the first summaries through updateSummary. While the
 * fragment is resumed it listens for preference changes. Each change runs updateSummary and, when
 * GPS is available, pushes the new filter or frequency into the tracking code's static fields. The
 * settings field is taken from the application in onCreatePreferences, and the scale preference
 * writes into it.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.gps.GPSTrackService;

import tracking.AppStatus;
import tracking.LocationTracker;

public class BaseSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = BaseSettingsFragment.class.getSimpleName();
    /**
     * Shared application status object; here only the scale preference writes into it.
     */
    public AppStatus settings;

    /**
     * Refreshes the summary or state for one key; keys the switch does not match are ignored, so
     * it is safe to call for every change.
     */
    public final void updateSummary(SharedPreferences sharedPreferences, String str) {
        switch (str) {
            case "pref_marker_key": {
                Preference preference = findPreference(str);
                // The stored value is text parsed to int, so non-numeric text throws
                // NumberFormatException; values other than 0 and 1 leave the summary unchanged.
                int parseInt = Integer.parseInt(sharedPreferences.getString(str, "0"));
                if (parseInt == 0) {
                    preference.setSummary(getResources().getString(R.string.ball));
                } else if (parseInt == 1) {
                    preference.setSummary(getResources().getString(R.string.arrow));
                }
                break;
            }
            case "pref_show_scale_key":
                // Copies the scale flag into the shared status object, defaulting to true when the
                // key is unset.
                this.settings.started = sharedPreferences.getBoolean(str, true);
                break;
            case "pref_gps_filter_key": {
                Preference preference = findPreference(str);
                String string = sharedPreferences.getString(str, "");
                // An empty or missing value clears the summary and the value 1000000 shows the
                // all-points text; any other value, such as "10", becomes "10" followed by a space
                // and the meters string.
                if (string.isEmpty()) {
                    preference.setSummary("");
                } else if (string.equals("1000000")) {
                    preference.setSummary(getResources().getString(R.string.recordsAllPoints));
                } else {
                    preference.setSummary(string + " " + getResources().getString(R.string.meters));
                }
                break;
            }
            case "pref_gps_freq_key": {
                Preference preference = findPreference(str);
                String string = sharedPreferences.getString(str, "");
                if (string.isEmpty()) {
                    preference.setSummary("");
                } else {
                    preference.setSummary(string + " " + getResources().getString(R.string.meters));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        BaseTrackApplication baseTrackApplication = (BaseTrackApplication) requireActivity().getApplication();
        // Read first, because updateSummary writes the scale flag through this field.
        this.settings = baseTrackApplication.appStatus;
        // Inflates the preferences XML and installs it as the root screen.
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            addPreferencesFromResource(R.xml.preferences);
            // Devices without a compass sensor cannot use the marker preference, so it is
            // disabled.
            if (!baseTrackApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
                findPreference("pref_marker_key").setEnabled(false);
            }
            // Creates the application's shared tracker on first use when GPS is available; the
            // returned tracker is not needed here.
            baseTrackApplication.getGpsSettings(this);
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            // Summaries are filled once here, because the change listener only fires for edits
            // made after registration.
            updateSummary(preferences, "pref_gps_freq_key");
            updateSummary(preferences, "pref_gps_filter_key");
            updateSummary(preferences, "pref_marker_key");
        } else {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is active only between onResume and onPause, so changes made while the
        // screen is paused do not run the handlers.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first permission and its result are logged only when both arrays have entries.
        if (permissions.length > 0 && grantResults.length > 0) {
            Log.i(TAG, requestCode + " " + permissions[0] + " = " + grantResults[0]);
        }
        if (requestCode == 123) {
            // An empty result, or any status other than granted for the first permission, disables
            // the GPS, marker and safety track preferences and returns. A grant creates the
            // tracker through getGpsSettings instead.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                findPreference("pref_gps_freq_key").setEnabled(false);
                findPreference("pref_gps_filter_key").setEnabled(false);
                findPreference("pref_marker_key").setEnabled(false);
                findPreference("pref_marker_key").setEnabled(false);
                findPreference(getString(R.string.pref_safety_track_key)).setEnabled(false);
                return;
            }
            ((BaseTrackApplication) requireActivity().getApplication()).getGpsSettings(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // The summary is refreshed for every key; the GPS side effects below run only while
        // LocationTracker reports GPS as available.
        updateSummary(sharedPreferences, str);
        if (LocationTracker.gpsAvailable) {
            if (str.equals("pref_gps_filter_key")) {
                // The filter text is parsed as a float and stored in the service's static
                // threshold, with the resource default used when the key is unset.
                GPSTrackService.accuracyThreshold = Float.valueOf(Float.parseFloat(sharedPreferences.getString(str, getResources().getString(R.string.pref_gps_filter_default))));
            } else if (str.equals("pref_gps_freq_key")) {
                String string = sharedPreferences.getString(str, getResources().getString(R.string.pref_gps_freq_default));
                LocationTracker gpsSettings = ((BaseTrackApplication) requireActivity().getApplication()).getGpsSettings(requireActivity());
                // The frequency text becomes the static update interval before the tracker
                // restarts its updates; non-numeric text throws before either happens.
                int interval = Integer.parseInt(string);
                LocationTracker.updateInterval = interval;
                gpsSettings.restartUpdates();
            }
        }
    }
}
