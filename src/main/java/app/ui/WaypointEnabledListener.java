/*
 * Copies a waypoint's visibility switch into the fragment's waypoint object and has the tracks
 * list activity refresh its list adapters.
 */
package app.ui;

import android.widget.CompoundButton;

import com.evmerex.tabaccomapp.TracksListActivity;

public final class WaypointEnabledListener implements CompoundButton.OnCheckedChangeListener {
    public final WaypointListDetailsFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        fragment.waypoint.visible = isChecked;
        ((TracksListActivity) fragment.requireActivity()).refreshListAdapters();
    }

    public WaypointEnabledListener(WaypointListDetailsFragment fragment) {
        this.fragment = fragment;
    }
}
