package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.CatalogClickListener;
import app.ui.ContentClickListener;

import auth.ReloginCallback;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;
import com.evmerex.tabaccomapp.catalog.CatalogSpecialMapsActivity;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import util.AppUtils;

/**
 * Entry screen: restores or starts the login, links the catalog buttons and shows the safety
 * dialog once.
 */
public class SplashActivity
extends AppCompatActivity
{

	public static final int NO_VALUE;
	/** Whether the safety dialog still has to be shown. */
	public boolean showSafetyDialog = true;
	/** Whether the login flow has been started. */
	public boolean loginPending = false;

	static
	{
		NO_VALUE = 0;
	}


	/**
	 * Binds buttons for Catalog Map IDs.
	 */
	public final void bindMapButtons()
	{
		Intent cIntent = new Intent( SplashActivity.this,
			CatalogMapActivity.class
		);
		findViewById(R.id.imageViewSplashTabacco25000).
			setOnClickListener(new CatalogClickListener(this, cIntent));
		/* Adds action for the button to redirect to
		 * CatalogSpecialMapsActivity. */
		Intent sIntent = new Intent(
			this, CatalogSpecialMapsActivity.class
		);
		findViewById(R.id.imageViewSplashTabaccoSpecial).
			setOnClickListener(new ContentClickListener(this, sIntent, 0));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If request is not identified, we pass result data back to the super class.
		if ( requestCode == 23786 ) // login flow request
		{
			// Leaving the login flow without success closes the app entry screen.
			if ( resultCode != RESULT_OK )
			{
				finish();
			}
			else
			{
				// Logged in: the safety dialog may now be shown on the next resume.
				loginPending = false;
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The layout is set again on configuration change, so the buttons have to be bound again.
		setContentView(R.layout.activity_splash);
		bindMapButtons();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if ( !UserSession.loggedIn )
		{
			if ( !UserSession.restore(this) )
			{
				// We do not have a user, so start the login flow
				loginPending = true;
				Intent lgIntent = new Intent(this, LoginFlowActivity.class);
				startActivityForResult(lgIntent, 23786);
			}
			else if ( AppUtils.isOnline(this) )
			{
				// Log the stored user in again
				UserSession.login(
					getApplicationContext(),
					UserSession.getLoginId(), UserSession.password,
					UserSession.fallbackName, new ReloginCallback(this, this)
				);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Handle menu links
		bindMapButtons();
		if (showSafetyDialog)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.safety_dialog_title)
				.setMessage(R.string.safety_dialog_message)
				.setPositiveButton(R.string.safety_dialog_button,
					null);
			AlertDialog dialog = ab.create();
			// The safety dialog waits while login is pending; showSafetyDialog stays true, so it
			// appears on a later resume.
			if ( !loginPending )
			{
				dialog.show();
				showSafetyDialog = false;
			}
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// We do not search in main splash activity.
		return false;
	}

}
