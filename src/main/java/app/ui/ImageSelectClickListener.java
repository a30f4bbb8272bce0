/*
 * Switches a track's colour when one of the colour icons in the track details screen is tapped,
 * using the index given at construction as the new colour.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

public final class ImageSelectClickListener implements View.OnClickListener {
    public final int index;
    public final TrackDetailsFragment owner;

    public ImageSelectClickListener(TrackDetailsFragment trackDetailsFragment, int index) {
        this.owner = trackDetailsFragment;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TrackDetailsFragment trackDetailsFragment = this.owner;
        int index = this.index;
        // With no track loaded nothing changes. Otherwise, if colour 2 is current and icon 4 is
        // tapped, view 2 gets its unselected icon, color becomes 4, and the tapped view gets
        // selected icon 4.
        if (trackDetailsFragment.track != null) {
            ((ImageView) trackDetailsFragment.requireActivity().findViewById(TrackDetailsFragment.trackColorViewIds[trackDetailsFragment.track.color])).setImageResource(TrackDetailsFragment.trackColorIconsUnselected[trackDetailsFragment.track.color]);
            trackDetailsFragment.track.color = index;
            ((ImageView) view).setImageResource(TrackDetailsFragment.trackColorIconsSelected[index]);
        }
    }
}
