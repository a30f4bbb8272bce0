package app.ui;

import android.widget.CompoundButton;

import com.evmerex.tabaccomapp.TracksListActivity;

public final class TrackCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final TrackListDetailsFragment fragment;

    public TrackCheckedListener(final TrackListDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The visible flag is updated before the activity is told, so the list refresh sees the
        // new state.
        fragment.track.visible = isChecked;
        ((TracksListActivity) fragment.requireActivity()).refreshListAdapters();
    }
}
