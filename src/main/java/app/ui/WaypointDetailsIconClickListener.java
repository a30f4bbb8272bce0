/*
 * Handles a tap on one waypoint icon. It switches the view of the waypoint's current icon back to
 * its inactive drawable, switches the tapped view to its active drawable, and then records the
 * tapped index in the waypoint.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.touch.WaypointIcons;

public final class WaypointDetailsIconClickListener implements View.OnClickListener {
    public final WaypointDetailsFragment owner;
    public final int iconIndex;

    /**
     * The view-id array argument is not stored; onClick always uses WaypointIcons.ICON_VIEW_IDS.
     */
    public WaypointDetailsIconClickListener(WaypointDetailsFragment owner, int[] iconViewIds, int iconIndex) {
        super();
        this.owner = owner;
        this.iconIndex = iconIndex;
    }

    @Override
    public final void onClick(View it) {

        WaypointDetailsFragment fragment;
        fragment = this.owner;

        int[] iconViewIds;

        iconViewIds = WaypointIcons.ICON_VIEW_IDS;

        int index;
        index = this.iconIndex;

        ((ImageView)fragment.requireActivity().findViewById(iconViewIds[fragment.wayPoint.image])).setImageResource(WaypointIcons.INACTIVE_ICONS[fragment.wayPoint.image]);
        ((ImageView)fragment.requireActivity().findViewById(iconViewIds[index])).setImageResource(WaypointIcons.ACTIVE_ICONS[index]);

        // Written last because the reset above reads the old index. Tapping the icon that is
        // already selected resets it and then activates it again, so it stays active.
        fragment.wayPoint.image = index;
    }
}
