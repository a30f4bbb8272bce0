/*
 * Handles taps on a track colour icon or on a waypoint icon, chosen by kind. Kind 0 moves the
 * highlight from the track's current colour icon to the tapped one, stores index as the track's
 * colour and refreshes the lists. Kind 1 passes index and the tapped view to
 * WaypointsPopupWindow.onIconClick.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import tracking.TrackSession;
import com.evmerex.tabaccomapp.TracksListActivity;

public final class TrackTypeClickListener implements View.OnClickListener {
    private final int index;
    private final int kind;
    private final Object target;

    public TrackTypeClickListener(Object target, int index, int kind) {
        this.kind = kind;
        this.index = index;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: {
                TrackListDetailsFragment fragment = (TrackListDetailsFragment) target;
                TracksListActivity activity = (TracksListActivity) fragment.requireActivity();
                TrackSession track = fragment.track;
                // With no track the tap is ignored. Otherwise the old icon has to be unmarked
                // before color is overwritten, because both of its lookups use the current colour.
                if (track != null) {
                    // Unmark the previous type icon and mark the clicked one
                    ((ImageView) activity.findViewById(TrackListDetailsFragment.trackColorViewIds[track.color]))
                            .setImageResource(TrackListDetailsFragment.trackColorDrawablesA[fragment.track.color]);
                    // index is used both as the new colour and as the index into
                    // trackColorDrawablesB, so it must be in range for both.
                    fragment.track.color = index;
                    // Only an ImageView gets the highlighted drawable; the colour change and the
                    // list refresh happen for any view.
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageResource(TrackListDetailsFragment.trackColorDrawablesB[index]);
                    }
                    activity.refreshListAdapters();
                }
                break;
            }
            case 1: WaypointsPopupWindow.onIconClick((WaypointsPopupWindow) target, index, v); break;
        }
    }
}
