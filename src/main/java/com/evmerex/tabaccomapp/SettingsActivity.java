/*
 * Hosts the shared settings fragment in its container, adding it only on first creation.
 */
package com.evmerex.tabaccomapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseSettingsFragment;

public class SettingsActivity
extends AppCompatActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
		{
			/* Display the preferences fragment as the main content. */
			BaseSettingsFragment prefs = new BaseSettingsFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.pref_container, prefs);
			transaction.commit();
		}
	}

}
