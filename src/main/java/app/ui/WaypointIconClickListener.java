/*
 * Handles a tap on one waypoint icon view. It moves the highlight from the waypoint's current
 * image to the tapped index, stores that index as the waypoint's image and refreshes the
 * activity's lists. All three icon tables are indexed by the same number, so both the old image
 * and the new index must be valid positions in them.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.TracksListActivity;

import app.touch.WaypointIcons;

public final class WaypointIconClickListener implements View.OnClickListener {
    public final WaypointListDetailsFragment fragment;
    public final int index;

    @Override
    public final void onClick(View view) {
        int iconIndex = this.index;

        // Move the highlight from the previous icon to the selected one
        ((ImageView) fragment.requireActivity().findViewById(WaypointIcons.ICON_VIEW_IDS[fragment.waypoint.image])).setImageResource(WaypointIcons.INACTIVE_ICONS[fragment.waypoint.image]);
        ((ImageView) fragment.requireActivity().findViewById(WaypointIcons.ICON_VIEW_IDS[iconIndex])).setImageResource(WaypointIcons.ACTIVE_ICONS[iconIndex]);
        // The old image is read for the highlight swap above, so it must be assigned only after
        // that swap.
        fragment.waypoint.image = iconIndex;
        ((TracksListActivity) fragment.requireActivity()).refreshListAdapters();
    }

    public WaypointIconClickListener(WaypointListDetailsFragment fragment, int[] iconViewIds, int index) {
        this.fragment = fragment;
        this.index = index;
    }
}
