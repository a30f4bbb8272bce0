/*
 * Wraps the GPS provider of LocationManager and passes its fixes and provider events on to the
 * registered LocationCallback listeners. The static checkGpsAvailable sets the static gpsAvailable
 * flag from the device feature and the fine-location permission. restartUpdates and getGpsState
 * read that flag, so it must be checked first or they report no GPS. Updates are requested when
 * the first listener is added, re-requested on each status change, and removed when the last
 * listener goes.
 */
package tracking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

/**
 * GPS Tracking handling.
 */
public class LocationTracker {
    // config vars
    public static int updateInterval = 10;
    public static boolean gpsAvailable;
    public final List<LocationCallback> listeners;
    public final LocationManager locationManager;

    public LocationTracker(Context context, String defaultInterval) {
        // read gps update interval from settings, falling back to the given default
        String gpsInterval = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_gps_freq_key", defaultInterval);
        // updateInterval is static, so each new tracker overwrites it for all trackers. parseInt
        // throws NumberFormatException if the stored preference is not a whole number.
        updateInterval = Integer.parseInt(gpsInterval);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listeners = new ArrayList<>();
    }

    /**
     * Checks whether a GPS provider is available and location permission is granted,
     * requesting the permission from an Activity or Fragment when it is missing.
     * @return true if the GPS provider can be used.
     */
    public static boolean checkGpsAvailable(Object contextOwner) {
        Context context;
        Activity activity = null;
        if (contextOwner instanceof Activity) {
            activity = (Activity)contextOwner;
            context = activity.getApplicationContext();
        } else if (contextOwner instanceof Fragment) {
            // requireActivity throws IllegalStateException when the fragment is not attached.
            activity = ((Fragment) contextOwner).requireActivity();
            context = activity.getApplicationContext();
        } else if (contextOwner instanceof Context) {
            context = (Context) contextOwner;
        } else {
            reporting.ErrorReporter.getInstance()
                    .report(new InvalidClassException(
                        "Context is not an Activity or a Fragment or an ApplicationContext"));
            return false;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Check if user granted gps permission and eventually ask for it.
            LocationProvider provider = null;
            switch (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                case PackageManager.PERMISSION_GRANTED:
                    provider = manager.getProvider(LocationManager.GPS_PROVIDER);
                    break;
                // Without the permission the result is false even if the user grants it later. An
                // Activity or Fragment receives the grant in onRequestPermissionsResult with
                // request code 123, and this method must then be called again; a plain Context
                // cannot ask at all.
                default:
                    if (contextOwner instanceof Activity) {
                        androidx.core.app.ActivityCompat.requestPermissions(activity,
                            new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION
                            }, 123);
                    } else if (contextOwner instanceof Fragment)  {
                        ((Fragment) contextOwner).requestPermissions(
                                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                    }
                    break;
            }
            // provider is null when the permission was missing or the device has no GPS provider.
            gpsAvailable = provider != null;
        } else {
            gpsAvailable = false;
        }
        return gpsAvailable;
    }

    /**
     * Updates start on the first listener only. The listener is added first, so it also gets the
     * last known location that restartUpdates delivers.
     */
    public void addListener(LocationCallback listener) {
        listeners.add(listener);
        // The same listener may be added more than once and is then notified once per entry; only
        // the first entry starts updates.
        if (listeners.size() == 1) {
            restartUpdates();
        }
    }

    public void removeListener(LocationCallback listener) {
        // Removes only the first matching entry; breaking right after remove stops the loop before
        // the changed list's iterator is used again.
        for (LocationCallback li: listeners) {
            if (li.equals(listener)) {
                listeners.remove(listener);
                break;
            }
        }
        // Updates stop whenever the list ends up empty, even if the listener was never registered.
        if (listeners.isEmpty()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Iterates the live list, so a listener must not add or remove listeners from inside
     * onLocation.
     */
    public final void notifyListeners(Location location, boolean gpsAvailable) {
        for (LocationCallback listener : listeners) {
            listener.onLocation(location, gpsAvailable);
        }
    }

    /**
     * Forwards location and provider events to the registered listeners.
     */
    public final LocationListener locationListener = new LocationListener() {
        // When the location is changed, notify the listeners
        @Override
        public void onLocationChanged(final Location location) {
            notifyListeners(location, true);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // From N on, the callbacks run over a copy of the list, so a listener may remove
            // itself inside onDisabled; the older branch iterates the live list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                new ArrayList<>(listeners).forEach(LocationCallback::onDisabled);
            } else {
                for (LocationCallback listener : listeners) {
                    listener.onDisabled();
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            for (LocationCallback listener : listeners) {
                listener.onEnabled();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            restartUpdates();
        }

    };

    /**
     * Returns 1 when gpsAvailable is false, which includes the time before checkGpsAvailable has
     * run. Returns 3 when the GPS provider is enabled and 2 otherwise.
     */
    public int getGpsState() {
        if (!gpsAvailable) {
            // no GPS available on device
            return 1;
        }
        boolean providerEnabled;
        try {
            providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException npe) {
            // isProviderEnabled may fail; treat the provider as disabled
            Log.w("gpsHandler", "isProviderEnabled returns NULL");
            reporting.ErrorReporter.getInstance().report(npe);
            providerEnabled = false;
        }
        if (providerEnabled) {
            return 3;
        }
        // not enabled by user in settings
        return 2;
    }

    public final boolean restartUpdates() {
        // Removing first keeps the listener from being registered twice. When GPS is unavailable,
        // updates stay removed and false is returned.
        locationManager.removeUpdates(locationListener);
        if (gpsAvailable) {
            // Asks for fixes at most every 1000 ms and only after a move of updateInterval meters,
            // because the third argument is the minimum distance. Updates are delivered on the
            // calling thread's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, updateInterval, locationListener);
            // The last known fix reaches the listeners at once; when the provider has none yet it
            // is null and nothing is sent.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                notifyListeners(location, true);
            }
            return true;
        }
        return false;
    }
}
