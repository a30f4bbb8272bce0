package com.evmerex.tabaccomapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.SettingsFragment;

/**
 * Questa classe rappresenta l'Activity che ospita l'interfaccia
 * di gestione delle opzioni.
 */
public class TabaccoSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);

        // Only on first creation. After recreation the fragment manager restores the fragment into
        // pref_container by itself, so adding another here would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            // carica un'istanza del fragment corrispondente alle preferenze e la inserisce nel layout dell'Activity
            SettingsFragment fragment = new SettingsFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.pref_container, fragment);
            transaction.commit();
        }
    }

}
