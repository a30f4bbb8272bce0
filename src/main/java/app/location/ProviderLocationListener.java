/*
 * Listens to one provider during LocationFinder's search, takes a single fix from it, and keeps
 * that fix in the finder when it is more accurate than the best one so far.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class ProviderLocationListener implements LocationListener {
    public LocationFinder finder;
    public LocationManager locationManager;
    public String nameProvider;

    public ProviderLocationListener(LocationManager locationManager, String nameProvider, LocationFinder finder)
    {
        this.locationManager = locationManager;
        this.nameProvider = nameProvider;
        this.finder = finder;
        return;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Unregisters at once, so no further fixes are requested from this provider during the
        // search.
        this.locationManager.removeUpdates(this);
        // Takes the fix the provider passed: its last known location may not be cached yet.
        Location providerLocation = location;
        // The first provider to answer wins by default.
        if (this.finder.bestProvider == null) {
            this.finder.bestLocation = providerLocation;
            this.finder.bestProvider = this.nameProvider;
        } else {
            Location bestKnownLocation = this.finder.bestLocation;
            // getAccuracy is a radius in meters, so smaller is better: a network fix at 30 m is
            // replaced by a GPS fix at 8 m, while a later fix with equal accuracy leaves the
            // earlier provider in place.
            if (providerLocation.getAccuracy() < bestKnownLocation.getAccuracy()) {
                this.finder.bestLocation = providerLocation;
                this.finder.bestProvider = this.nameProvider;
            }
        }
        // Runs after every fix, so during the search firstLocation mirrors the current best.
        this.finder.firstLocation = this.finder.bestLocation;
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
