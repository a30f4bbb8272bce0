package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.TracksListActivity;

import app.touch.WaypointIcons;

/**
 * Handles a tap on one of the waypoint icon choices in the details pane.
 */
public final class WaypointIconClickListener implements View.OnClickListener {
    public final WaypointDetailsFragment2 fragment;
    public final int index;

    @Override
    public final void onClick(View view) {
        WaypointDetailsFragment2 waypointDetailsFragment2 = this.fragment;
        int iconIndex = this.index;

        // Move the highlight from the previous icon to the selected one
        ((ImageView) waypointDetailsFragment2.requireActivity().findViewById(WaypointIcons.ICON_VIEW_IDS[waypointDetailsFragment2.waypoint.image])).setImageResource(WaypointIcons.INACTIVE_ICONS[waypointDetailsFragment2.waypoint.image]);
        ((ImageView) waypointDetailsFragment2.requireActivity().findViewById(WaypointIcons.ICON_VIEW_IDS[iconIndex])).setImageResource(WaypointIcons.ACTIVE_ICONS[iconIndex]);
        waypointDetailsFragment2.waypoint.image = iconIndex;
        ((TracksListActivity) waypointDetailsFragment2.requireActivity()).refreshListAdapters();
    }

    /**
     * The icon view ids argument is accepted but not stored; the listener reads the static table
     * instead.
     */
    public WaypointIconClickListener(WaypointDetailsFragment2 waypointDetailsFragment2, int[] iconViewIds, int index) {
        this.fragment = waypointDetailsFragment2;
        this.index = index;
    }
}
