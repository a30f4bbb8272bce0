package billing;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;

import mapview.MapView;

/**
 * Centres the catalog map on a position (latitude, longitude) on the next layout pass, then stops
 * listening. A position off the map leaves the map where it is.
 */
public final class LocationCenterListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final CatalogMapActivity activity;
	public final View layout;
	public final double latitude;
	public final double longitude;
	/** Keep the view on the map near its edges. */
	public final boolean keepInside;

	public LocationCenterListener(CatalogMapActivity activity, View layout, double latitude, double longitude, boolean keepInside) {
		this.activity = activity;
		this.layout = layout;
		this.latitude = latitude;
		this.longitude = longitude;
		this.keepInside = keepInside;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first, so it runs once even when it returns early below.
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		MapView mapView = activity.mapView;
		if (mapView == null)
			return;
		// Null when the position cannot be converted; the map then stays where it is.
		Point point = mapView.latLonToUtm(latitude, longitude, 32);
		if (point == null)
			return;
		double scale = mapView.getScale();
		// Map coordinates are scaled to the current zoom and truncated: (1000, 2001) at scale 0.5
		// gives (500, 1000).
		Point scaled = new Point((int) (point.x * scale), (int) (point.y * scale));
		if (mapView.isInside(scaled))
			mapView.showPointAt(scaled, layout.getMeasuredWidth(), layout.getMeasuredHeight(), keepInside);
	}
}
