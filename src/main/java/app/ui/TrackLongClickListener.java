package app.ui;

import android.view.View;
import android.widget.AdapterView;

import tracking.TrackSession;

/**
 * A long press stores the row's track and then asks for confirmation to delete it.
 */
public final class TrackLongClickListener implements AdapterView.OnItemLongClickListener {
    public final TrackListFragment fragment;

    public TrackLongClickListener(final TrackListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView$OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Stored before the dialog is shown, because deleteSelected() deletes whatever track is
        // held here.
        fragment.selectedTrack = (TrackSession) adapterView.getItemAtPosition(position);
        final DeleteConfirmDialogFragment dialog = new DeleteConfirmDialogFragment();
        dialog.show(fragment.requireActivity().getSupportFragmentManager(), "trackDialog");
        // Returning true consumes the long press so no ordinary click follows it.
        return true;
    }
}
