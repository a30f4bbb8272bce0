package billing;

import android.graphics.Point;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;

import mapview.MapView;

/**
 * Centres the catalog map on a map pixel once the container has been laid out, then stops
 * listening.
 */
public final class MapCenterListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final CatalogMapActivity activity;
	public final FrameLayout layout;
	public final double x;
	public final double y;
	/** Keep the view on the map near its edges. */
	public final boolean keepInside;

	public MapCenterListener(CatalogMapActivity activity, FrameLayout layout, double x, double y, boolean keepInside) {
		this.activity = activity;
		this.layout = layout;
		this.x = x;
		this.y = y;
		this.keepInside = keepInside;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first, so the centring runs on the first layout pass only.
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		MapView mapView = activity.mapView;
		// With no map view the centring is dropped. The listener is already removed, so it is not
		// retried.
		if (mapView == null)
			return;
		double scale = mapView.getScale();
		// x and y are unscaled map pixels, scaled and truncated: (1234.7, 800) at scale 0.5 gives
		// (617, 400).
		Point point = new Point((int) (x * scale), (int) (y * scale));
		mapView.showPointAt(point, layout.getMeasuredWidth(), layout.getMeasuredHeight(), keepInside);
	}
}
