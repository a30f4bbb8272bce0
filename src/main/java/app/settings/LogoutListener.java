/*
 * Answers a preference click with a confirmation dialog titled like the preference, whose OK
 * button runs LogoutClickListener and whose Cancel button runs SettingsFragment.NoOpClickListener.
 */
package app.settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.ui.LogoutClickListener;
import app.ui.SettingsFragment;

/**
 * Click on the logout preference: asks for confirmation, and LogoutClickListener logs out when
 * the user agrees.
 */
public final class LogoutListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public LogoutListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // requireContext throws when the fragment is not attached, so the dialog can only be built
        // while it is.
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(preference.getTitle())
                .setPositiveButton(android.R.string.ok, new LogoutClickListener(fragment, preference))
                .setNegativeButton(android.R.string.cancel, new SettingsFragment.NoOpClickListener(preference))
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
