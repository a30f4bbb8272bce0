/*
 * Settings screen that attaches LogoutListener to the logout preference when its preferences are
 * created. On every resume it refreshes the restore preference's summary with the number of
 * updatable products held by the application's update manager.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.Preference;

import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;

import app.settings.LogoutListener;

public class SettingsFragment extends BaseSettingsFragment {

    public final static int DEFAULT_VALUE = 0;

    @Override // androidx.preference.PreferenceFragmentCompat
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);

        final Preference logoutPreference;
        logoutPreference = findPreference(getString(R.string.pref_logout_key));

        // The listener keeps this fragment so it can act on it when the logout preference is
        // clicked.
        logoutPreference.setOnPreferenceClickListener(new LogoutListener(this));
    }

    @Override
    public void onResume() {

        super.onResume();

        Preference preference;
        preference = findPreference("pref_restore_key");

        int i;

        ArrayList arrayList;
        // A null list counts as zero updates.
        arrayList = ((MyTabaccoApplication)requireActivity().getApplication()).updateManager.products.updatable;

        if (arrayList != null) {
            i = arrayList.size();
        } else {
            i = 0;
        }

        // With no updates, the summary is cleared rather than showing a zero count.
        if (i == 0) {

            preference.setSummary("");

        } else {

            // The count is passed twice, once to pick the plural form and once as the format
            // argument; for example, 3 picks the plural form for 3 and puts 3 into it.
            CharSequence summary = getResources().getQuantityString(R.plurals.numberOfUpdatesAvailable, i, i);

            preference.setSummary(summary);
        }
    }

    /**
     * Drops its constructor argument, and onClick does nothing, so a dialog button given this
     * listener has no action of its own.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        public NoOpClickListener(Object it) {
            super();
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }
}
