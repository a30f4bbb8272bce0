package app.ui;

import app.billing.ImportTask;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final int kind;
    private final Object target;

    public DialogClickListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 shares the checked tracks on the positive button; kind 1 cancels an import task.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                TrackListDetailsFragment fragment = (TrackListDetailsFragment) target;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The dialog must be a TrackSelectDialog, and its checked flags, with the
                    // tracks they index, are handed over before shareTrack reads them.
                    fragment.selectedTracks = ((TrackSelectDialog) dialog).selected;
                    fragment.selectableTracks = ((TrackSelectDialog) dialog).tracks;
                    fragment.shareTrack();
                }
                break;
            }
            case 1: ((ImportTask) target).cancel(true); break;
        }
    }
}
