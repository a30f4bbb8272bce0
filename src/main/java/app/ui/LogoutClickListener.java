/*
 * Confirms logout from a dialog. It raises LoginFragment's pending-logout flag, empties the stored
 * name and password, and marks the session logged out. It then saves the session and starts the
 * logout preference's intent with CLEAR_TOP, which closes the activities above the target in the
 * back stack.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.Preference;

import app.login.LoginFragment;

import com.evmerex.tabaccomapp.community.UserSession;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settingsFragment;
    public final Preference preference;

    public LogoutClickListener(SettingsFragment settingsFragment, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.preference = preference;
    }

    @Override
    public final void onClick(DialogInterface it, int i) {

        SettingsFragment fragment;
        fragment = this.settingsFragment;

        Preference logoutPreference;
        logoutPreference = this.preference;

        LoginFragment.loggingOutPending = true;

        Context context = fragment.requireContext();
        UserSession.fallbackName = "";
        UserSession.password = "";
        UserSession.loggedIn = false;
        // Saved after all three fields are cleared, so the emptied credentials are what gets
        // stored.
        UserSession.save(context);

        Intent intent = logoutPreference.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result comes back to this fragment under request code 1234.
        fragment.startActivityForResult(intent, 1234);
    }
}
