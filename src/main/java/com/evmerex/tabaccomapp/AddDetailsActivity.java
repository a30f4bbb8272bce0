/*
 * Hosts the add-details screen: one pane chosen from the "addType" extra fills the container, and
 * it saves its content when the user goes back. On first creation, type 1 builds a track details
 * pane and type 2 a waypoint details pane, and each receives every intent extra as its arguments.
 * On recreation, the pane the fragment manager restored is looked up again, so save() always goes
 * to the pane on screen.
 */
package com.evmerex.tabaccomapp;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.AddDetailsPane;
import app.ui.TrackDetailsFragment;
import app.ui.WaypointDetailsFragment;

public class AddDetailsActivity extends AppCompatActivity {

	/**
	 * Pane shown in add_container; onBackPressed calls save() on it.
	 */
	public AddDetailsPane currentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_details);
		final Bundle bundle = getIntent().getExtras();
		if (savedInstanceState != null)
		{
			// Recreated: the fragment manager has already restored the pane, so it is kept.
			currentFragment = (AddDetailsPane) getSupportFragmentManager().findFragmentById(R.id.add_container);
		}
		else if (bundle != null)
		{
			// Missing "addType" reads as 0, which reaches the default branch and only logs.
			final int coordinateType = bundle.getInt("addType");
			bundle.getLong("id");
			switch (coordinateType)
			{
				case (1):
					TrackDetailsFragment trackDetailsFragment = new TrackDetailsFragment();
					// The whole extras bundle, "id" included, is handed to the pane unchanged.
					trackDetailsFragment.setArguments(getIntent().getExtras());
					FragmentManager fragmentManager = getSupportFragmentManager();
					currentFragment = trackDetailsFragment;
					FragmentTransaction fragmentTransaction = fragmentManager .beginTransaction();
					fragmentTransaction.add(R.id.add_container, trackDetailsFragment);
					fragmentTransaction.commit();
					break;
				case (2):
					WaypointDetailsFragment waypointDetailsFragment = new WaypointDetailsFragment();
					waypointDetailsFragment.setArguments(getIntent().getExtras());
					fragmentManager = getSupportFragmentManager();
					currentFragment = waypointDetailsFragment;
					fragmentTransaction = fragmentManager .beginTransaction();
					fragmentTransaction.add(R.id.add_container, waypointDetailsFragment);
					fragmentTransaction.commit();
					break;
				default:
					Log.e("AddDetailsActivity", "consumingStartingIntent: coordinateType doesnt exist");
					break;
			}
		}
	}

	/**
	 * Returning false declines the search request, so no search is started from this screen.
	 */
	@Override
	public boolean onSearchRequested () {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		currentFragment.save();
	}

}
