/*
 * Customises the shared map screen for this app: it supplies the map view, the initial scale, the
 * legend and camera actions, and the activities for tracks and settings. Once products are ready
 * it adds the name layers and the geolocator bounds. On each resume it refreshes the update badge
 * from the application's products loader.
 */
package com.evmerex.tabaccomapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.catalog.ProductsLoader;
import app.maptiles.StradaleNameMapper;
import app.maptiles.TabaccoNameMapper;
import app.ui.OptionsCheckboxBuyClickListener;
import app.ui.BaseTrackApplication;
import app.ui.CameraPopupWindow;
import app.ui.BaseMapViewActivity;
import app.ui.ViewClickListener;

import com.evmerex.tabaccomapp.gps.TabaccoGPSTrackService;

import geo.UtmPoint;

import mapview.TiledMapView;
import mapview.TabaccoMapView;

import reporting.ErrorReporter;

public class MapViewActivity
extends BaseMapViewActivity
{
	public static final int DEFAULT_MODE;

	static
	{
		DEFAULT_MODE = 0;
	}

	@Override
	public View.OnClickListener getLegendClickListener()
	{
		return new OptionsCheckboxBuyClickListener(this, 0);
	}

	/**
	 * Creates the map view component for the activity.
	 */
	@Override
	public TiledMapView createMapView(int zoomLevel,
							 double xEast, double xNorth,
							 BaseTrackApplication context)
	{
		return new TabaccoMapView(this, zoomLevel, xEast, xNorth, context);
	}

	@Override
	public float getInitialScale() {
		// The map starts at one sixteenth of full scale.
		return 0.0625f;
	}

	@Override
	public void onProductsReady()
	{
		/* Add name layers to display in the map. */
		StradaleNameMapper placeMapper = new StradaleNameMapper();
		TabaccoNameMapper cityMapper = new TabaccoNameMapper();
		// Each name mapper is added twice; the second entry uses half the numbers of the first
		// (52000 to 26000, 400 to 200, and likewise 172000/92000 to 86000/46000).
		mapView.addItem(52000, 32000, 400, 400, placeMapper);
		mapView.addItem(26000, 16000, 200, 200, placeMapper);
		mapView.addItem(172000, 92000, 400, 400, cityMapper);
		mapView.addItem(86000, 46000, 200, 200, cityMapper);
		// The two bounding corners lie in different UTM zones (32 and 33) and share the same
		// northing, so their eastings are not comparable as plain numbers.
		UtmPoint southwest = new UtmPoint(575000.70f, 5239999.0f, 32);
		UtmPoint northeast = new UtmPoint(265000.70f, 5239999.0f, 33);
		mapView.enableGeolocator(
			southwest, northeast, 2.5f, -2.5f, 64000, 16000
		);
		// The location marker is turned on only after the layers and geolocator are in place.
		showLocationMarker = true;
	}

	@Override
	public void showCameraButton(
		View cameraButton, int cameraIndex, boolean arDeviceFeature)
	{
		CameraPopupWindow pWindow =
			new CameraPopupWindow(this, cameraIndex, arDeviceFeature, delegate);
		cameraButton.setOnClickListener(
			new ViewClickListener(pWindow, 0)
		);
	}

	@Override
	public void startTrackService()
	{
		Intent intent = new Intent(this, TabaccoGPSTrackService.class);
		startService(intent);
	}


	@Override
	public boolean areProductsLoading()
	{
		// Products count as still loading for as long as premium is not unlocked, so this returns
		// true whenever premiumUnlocked is false.
		return !((MyTabaccoApplication) app).premiumUnlocked;
	}

	@Override
	public void goToTracks(View clicked)
	{
		Intent intent = new Intent(this, TabaccoTracksListActivity.class);
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			// A missing tracks activity is reported and the tap is ignored instead of crashing the
			// map screen.
			ErrorReporter.getInstance().report(ex);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		/* update button label */
		TextView badge = findViewById(R.id.textViewBadge);
		// Layouts without the badge view skip the update count entirely.
		if ( badge != null )
		{
			ProductsLoader pManage =
				((MyTabaccoApplication) app).updateManager;
			if ( pManage.hasUpdatable() )
			{
				badge.setText(String.valueOf(pManage.updatableCount()));
				badge.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the badge's space in the layout, so the buttons
				// do not shift when the count disappears.
				badge.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void showSettings(View v)
	{
		Intent intent = new Intent(this, TabaccoSettingsActivity.class);
		startActivity(intent);
	}

}
