package app.ui;

import android.widget.CompoundButton;

import com.evmerex.tabaccomapp.TracksListActivity;

/**
 * Writes the switch state into the in-memory waypoint; it is persisted when the details fragment
 * pauses.
 */
public final class WaypointEnabledListener implements CompoundButton.OnCheckedChangeListener {
    public final WaypointDetailsFragment2 fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        WaypointDetailsFragment2 waypointDetailsFragment2 = this.fragment;
        waypointDetailsFragment2.waypoint.visible = isChecked;
        ((TracksListActivity) waypointDetailsFragment2.requireActivity()).refreshListAdapters();
    }

    public WaypointEnabledListener(WaypointDetailsFragment2 waypointDetailsFragment2) {
        this.fragment = waypointDetailsFragment2;
    }
}
