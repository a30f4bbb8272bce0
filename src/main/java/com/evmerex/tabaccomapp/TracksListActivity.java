package com.evmerex.tabaccomapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.ui.DeletableList;
import app.ui.TrackListDetailsFragment;
import app.ui.TrackListFragment;
import app.ui.WaypointListDetailsFragment;
import app.ui.WaypointListFragment;
import app.ui.YesNoDialogListener;

/**
 * Questa classe rappresenta l'Activity che ospita l'interfaccia di interazione con
 * i percorsi e punti di interesse salvati.
 */
public class TracksListActivity extends AppCompatActivity implements YesNoDialogListener {

    // enuncia se l'applicazione è in single-pane o two-pane mode
    public boolean isTwoPane;

    /**
     * Istanzia i corretti fragment nel caso 'single-pane' o 'two-pane layout'.
     *
     * @param savedInstanceState memorizzato
     * @param addToBackStack    indicatore del chiamante; entrambi i casi sostituiscono la lista.
     */
    public final void setupFragments(Bundle savedInstanceState, boolean addToBackStack) {

        // Pane mode follows the inflated layout: only the single-pane variant has
        // single_container, so its absence means two panes. hideDetailFragment,
        // onConfigurationChanged and onYes all read this flag.
        isTwoPane = (findViewById(R.id.single_container) == null);

        // crea e imposta i parametri d'inizializzazione del fragment
        TrackListFragment listFragment = new TrackListFragment();
        // The list gets the Intent extras unchanged. Null extras simply mean no arguments.
        listFragment.setArguments(this.getIntent().getExtras());

        FragmentManager fm = this.getSupportFragmentManager();

        if (isTwoPane) {
            // in modalita' two-panes
            // dettagli
            // rimuove il fragment a destra dello schermo nel caso presente
            Fragment existingItem = fm.findFragmentById(R.id.details_fragment);
            if (existingItem != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(existingItem);
                ft.commit();
            }

            // Two-pane mode has no savedInstanceState guard, so it replaces the list even when the
            // activity is recreated.
            if (!addToBackStack) {
                // sostituisce l'elemento presente a sinistra con il nuovo
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.list_fragment, listFragment);
                ft.commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.list_fragment, listFragment);
                ft.commit();
            }
        } else {
            // in mono-pane mode
            if (savedInstanceState != null) {
                Log.e("tracklistAct", "savedIstance null");
                // se l'applicazione viene ricostruita dal sistema Android, (per esempio a causa di una riorganizzazione
                //dello schermo) non istanzia nuovamente il layout
                return;
            }

            // rimuove precedenti fragment sul back-stack evitando sovrapposizioni
            fm.popBackStack();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.single_container, listFragment);
            transaction.commit();
        }
    }

    /**
     * Crea un fragment con i dettagli di un cammino.
     *
     * @param position nel database del cammino.
     * @return il fragment creato.
     */
    public TrackListDetailsFragment createDetailFragment(long position) {

        TrackListDetailsFragment detailsFragment = new TrackListDetailsFragment();
        Bundle args = new Bundle();
        // The database position travels under "position". TabaccoTracksListActivity uses the same
        // key, so both must change together.
        args.putLong("position", position);
        detailsFragment.setArguments(args);
        return detailsFragment;
    }

    /**
     * Aggiorna gli adapter della lista.
     */
    public void refreshListAdapters() {
        FragmentManager fm = this.getSupportFragmentManager();
        // Either list type may occupy list_fragment. Each branch notifies only the matching
        // adapter, and an empty container is skipped.
        ListFragment listFragment = (ListFragment) fm.findFragmentById(R.id.list_fragment);
        if (listFragment != null) {
            if (listFragment instanceof WaypointListFragment) {
                ((WaypointListFragment) listFragment).adapter.notifyDataSetChanged();
            }
            if (listFragment instanceof TrackListFragment) {
                ((TrackListFragment) listFragment).adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rimuove il fragment dei dettagli.
     */
    public void hideDetailFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The list is refreshed first, in either pane mode. A missing list is skipped.
        TrackListFragment listFragment = (TrackListFragment) fm.findFragmentById(R.id.list_fragment);
        if (listFragment != null) {
            listFragment.adapter.notifyDataSetChanged();
        }

        if (isTwoPane) {
            // 2 Panes.
            // rimuove il fragment dei dettagli
            TrackListDetailsFragment details = (TrackListDetailsFragment) fm.findFragmentById(R.id.details_fragment);
            if (details != null) {
                details.deleted = true;
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(details);
                ft.commit();
            }
        } else {
            // mono-pane mode
            Fragment f = fm.findFragmentById(R.id.single_container);
            // Only a details fragment on top is popped. If the list is showing, the back stack is
            // left alone.
            if (f instanceof TrackListDetailsFragment) {
                // rimuove l'ultimo elemento fragment sulla back-stack
                fm.popBackStack();
            }
        }
    }

    /**
     * Android calls this only for changes the activity declares it handles, and the activity is
     * then not recreated. A waypoint details fragment is therefore rebuilt here from its position
     * so it is laid out for the new configuration. Other fragment types are left as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        FragmentManager fm = getSupportFragmentManager();
        if (isTwoPane) {
            // in modalita' 2 panes

            // aggiorna il fragment
            Fragment f = fm.findFragmentById(R.id.details_fragment);
            if (f instanceof WaypointListDetailsFragment) {

                WaypointListDetailsFragment details = WaypointListDetailsFragment.newInstance(((WaypointListDetailsFragment) f).position);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.details_fragment, details);
                ft.commitAllowingStateLoss();
            }

        } else {
            // in modalita' mono-pane sostituisce l'elemento

            Fragment f = fm.findFragmentById(R.id.single_container);
            if (f instanceof WaypointListDetailsFragment) {
                WaypointListDetailsFragment details = WaypointListDetailsFragment.newInstance(((WaypointListDetailsFragment) f).position);

                // The old details leave with their back-stack entry, not in the new entry, whose
                // undo would bring them back: Back then leads to the list.
                fm.popBackStack();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.single_container, details);
                ft.addToBackStack("WayPointListFragment");
                ft.commitAllowingStateLoss();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tracks_list);
        setupFragments(savedInstanceState, true);
    }

    @Override
    public boolean onSearchRequested() {
        // disabilita la ricerca.
        return false;
    }

    @Override
    public void onNo() {
        // annullato: nessuna operazione
    }

    /**
     * The container to look in depends on pane mode, and whatever fragment sits there must
     * implement DeletableList. An empty container means there is nothing to delete.
     */
    @Override
    public void onYes() {
        // riceve la conferma
        FragmentManager fm = getSupportFragmentManager();

        DeletableList f;
        if (isTwoPane) {
            f = (DeletableList) fm.findFragmentById(R.id.list_fragment);
        } else {
            f = (DeletableList) fm.findFragmentById(R.id.single_container);
        }

        if (f != null) {
            f.deleteSelected();
        }
    }
}
