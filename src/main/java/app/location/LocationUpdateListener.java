/*
 * Receives ongoing location fixes for LocationFinder once its provider search is over. Each fix
 * first empties the attached cache's pending requests and cached results, so results tied to the
 * previous position are dropped, and then stores the fix through LocationFinder.updateLocation.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ar.brasalor.LocationCache;
import ar.brasalor.QueryManager;

import reporting.ErrorReporter;

public class LocationUpdateListener implements LocationListener {
    /**
     * May be null; in that case fixes go straight to the finder without clearing anything.
     */
    public LocationCache cache;
    public final LocationFinder finder;

    public LocationUpdateListener(LocationFinder finder)
    {
        this.finder = finder;
        return;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        location.getProvider();
        location.getLatitude();
        location.getLongitude();
        location.getAltitude();
        location.getAccuracy();
        try {
            LocationCache currentCache = this.cache;
            if (currentCache != null) {
                // The cast assumes the attached cache is a QueryManager; any other type throws
                // ClassCastException, which the catch below reports, and updateLocation is skipped
                // for that fix.
                QueryManager manager = (QueryManager) currentCache;
                synchronized (manager) {
                    manager.requestQueue.clear();
                    manager.resultCache.clear();
                }
            }
            location.getProvider();
            location.getLatitude();
            location.getLongitude();
            location.getAltitude();
            location.getAccuracy();
            this.finder.updateLocation(location);
        } catch (Exception exception) {
            ErrorReporter.getInstance().report(exception);
        }
        return;
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        return;
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        return;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        return;
    }
}
