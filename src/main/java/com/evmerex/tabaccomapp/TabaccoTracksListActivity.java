package com.evmerex.tabaccomapp;

import android.os.Bundle;

import app.ui.TrackListDetailsFragment;
import app.ui.TrackShareFragment;

/**
 * Classe che ospita il fragment con il riassunto del percorso interessato, con la possibilità di
 * condividere questo percorso.
 */
public class TabaccoTracksListActivity extends TracksListActivity {

    /**
     * Overrides the base factory so the list opens a sharing fragment instead. It can be returned
     * as TrackListDetailsFragment because TrackShareFragment is assignable to that type.
     */
    @Override
    public TrackListDetailsFragment createDetailFragment(long position) {
        // Crea e restituisce un'istanza del fragment per condividere il percorso desiderato e la posizione nel database del dispositivo
        TrackShareFragment detailFragment = new TrackShareFragment();
        Bundle args = new Bundle();
        // Same "position" key as the base class uses.
        args.putLong("position", position);
        detailFragment.setArguments(args);
        return detailFragment;
    }
}
