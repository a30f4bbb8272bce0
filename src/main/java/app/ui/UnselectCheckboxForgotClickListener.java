/*
 * Click listener whose action code picks what a click does and what type target must be. Action 0
 * takes a TrackSelectDialog, clears every selection flag, refreshes its list and disables the
 * positive button. Action 1 takes a WaypointAdapter and is attached to row checkboxes: it writes
 * the checked state into the clicked waypoint, saves it through the fragment's store and, in
 * two-pane mode, mirrors it on the details switch. Any other action takes a LoginFragment and
 * replaces the login container with a ForgotPasswordFragment. A target of the wrong type for its
 * action fails with a ClassCastException on click.
 */
package app.ui;

import app.login.ForgotPasswordFragment;
import app.login.LoginFragment;
import app.touch.Waypoint;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentTransaction;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

public final class UnselectCheckboxForgotClickListener implements View.OnClickListener {

    /**
     * 0 and 1 select the two list cases; every other value means the login case.
     */
    public final int action;

    @Override
    public final void onClick(final View v) {
        switch (this.action) {
            case 0:
                // Deselect all entries
                final TrackSelectDialog dialog = (TrackSelectDialog)
                    this.target;
                // Clears the flags in place, so the dialog's own array is what the adapter reads
                // back.
                for (int i = 0; i < dialog.selected.length; i++) {
                    dialog.selected[i] = false;
                }
                dialog.adapter.notifyDataSetChanged();
                // Disable OK button, since the current selection is empty
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                break;

            // Checkbox selection
            case 1:
                final WaypointListFragment.WaypointAdapter outer = (WaypointListFragment.WaypointAdapter)
                    this.target;
                // In this case v is the clicked row checkbox, whose state has already toggled when
                // onClick runs.
                final CheckBox checkBox = (CheckBox) v;
                // Update the value of the waypoint in the store
                final Waypoint w = (Waypoint) checkBox.getTag();
                w.visible = checkBox.isChecked();
                outer.fragment.waypointStore.updateWaypoint(w);
                // Mirror the new state on the details pane switch
                final WaypointListFragment f = outer.fragment;
                if (f.twoPane) {
                    // Looked up first because the switch exists only while a details pane is
                    // shown.
                    if (f.requireActivity().findViewById(R.id.switchCompatWaypointEnabled) != null) {
                        final CompoundButton s = f.requireActivity().findViewById(R.id.switchCompatWaypointEnabled);
                        s.setChecked(w.visible);
                    }
                }
                break;

            default:
                final LoginFragment lf = (LoginFragment) this.target;
                final LoginFlowActivity loginFlowActivity = lf.activity;
                // Stored on the activity before the transaction, so the activity's currentFragment
                // matches what is displayed.
                loginFlowActivity.currentFragment = new ForgotPasswordFragment();
                final FragmentTransaction transaction = loginFlowActivity.fragmentManager.beginTransaction();
                transaction.replace(R.id.frameLayoutLoginContainer, loginFlowActivity.currentFragment);
                // Added to the back stack so Back returns to the login screen.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    public final Object target;


    public UnselectCheckboxForgotClickListener(final Object target, final int action) {
        this.action = action;
        this.target = target;
    }
}
