package billing;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;

/**
 * Runs on the UI thread after the catalog changed: the updates badge shows the new count and the
 * product cells are redrawn with their new state.
 */
public final class BadgeUpdater implements Runnable {
	public final CatalogMapActivity activity;

	public BadgeUpdater(CatalogMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateBadge();
		// With no map view yet, only the badge is updated.
		if (activity.mapView != null)
			activity.mapView.tileManager.invalidateAll();
	}
}
