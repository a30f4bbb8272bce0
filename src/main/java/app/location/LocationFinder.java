/*
 * Collects a device position from Android location providers and holds the best fix for the rest
 * of the app. After initLocationManager fetches the system LocationManager, startProviderSearch
 * attaches a one-shot ProviderLocationListener to each enabled provider, and those listeners write
 * bestProvider and bestLocation directly. Twenty seconds later LocationTimeout detaches them and,
 * if any provider answered, posts work to the UI thread so the long-lived LocationUpdateListener
 * can follow the winning provider. Later fixes arrive through updateLocation, which also lifts the
 * AR screen's wait for a location.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.arview.ArContextWrapper;

import com.evmerex.tabaccomapp.augmentedreality.ARState;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

import util.StateCodes;

import ui.UiTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder implements LocationController {
    public LocationManager locationManager;
    public String bestProvider;
    public Location bestLocation;
    public Location firstLocation;
    public final ArContextWrapper context;
    public final LocationUpdateListener locationListener;
    /**
     * Starts at 2, becomes 3 once the manager is fetched, and LocationTimeout sets it to 1 after a
     * provider has been chosen.
     */
    public int state;
    public final List<ProviderLocationListener> providerListeners;

    public LocationFinder(ArContextWrapper context)
    {
        this.state = 2;
        this.context = context;
        this.locationListener = new LocationUpdateListener(this);
        this.providerListeners = new ArrayList<ProviderLocationListener>();
        return;
    }

    public Location getLastLocation()
    {
        // The null check uses a local copy so the lock is never taken on null; the method returns
        // null until some provider has delivered a fix.
        Location location = this.bestLocation;
        if (location == null) {
            return null;
        } else {
            synchronized(location) {
                return this.bestLocation;
            }
        }
    }

    public final synchronized LocationUpdateListener getLocationListener()
    {
        return this.locationListener;
    }

    /**
     * Requires initLocationManager to have run first, since locationManager is dereferenced for
     * every provider.
     */
    public final void startProviderSearch()
    {
        Timer timer = new Timer();
        Iterator<String> providers = this.locationManager.getAllProviders().iterator();
        while (providers.hasNext()) {
            String provider = providers.next();
            // Disabled providers get no listener, so with none enabled the list stays empty and
            // the timeout finds no best provider.
            if (this.locationManager.isProviderEnabled(provider)) {
                ProviderLocationListener listener = new ProviderLocationListener(this.locationManager, provider, this);
                this.providerListeners.add(listener);
                // A minimum time of 0 ms and distance of 0 m ask for fixes as fast as the provider
                // gives them, and each listener unregisters itself after its first one.
                this.locationManager.requestLocationUpdates(provider, 0L, 0.0F, listener);
            }
        }
        // stop listening to the single providers after 20 seconds
        timer.schedule(new LocationTimeout(), 20000L);
        return;
    }

    public void updateLocation(Location location)
    {
        synchronized(this.bestLocation) {
            this.bestLocation = location;
        }
        this.context.getActivity();
        ARState arState = AugmentedRealityActivity.state;
        // Only the first fix after the AR screen starts waiting resets its progress value and
        // clears the flag; later fixes leave that shared state untouched.
        if (arState.waitingForLocation) {
            arState.progress.value = 0;
            arState.waitingForLocation = false;
        }
        // Keeps the earliest fix seen here, though ProviderLocationListener also overwrites this
        // field during the search.
        if (this.firstLocation == null) {
            this.firstLocation = location;
        }
        return;
    }

    public void initLocationManager()
    {
        // The manager is fetched only when StateCodes reports that the current state does not
        // match code 1.
        if (!StateCodes.matchesState(1, this.state)) {
            this.locationManager = ((LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE));
            this.state = 3;
        }
        return;
    }

    /**
     * Its run method executes on the Timer's background thread, not on the UI thread.
     */
    public class LocationTimeout extends TimerTask {

        @Override
        public void run()
        {
            Iterator<ProviderLocationListener> listeners = LocationFinder.this.providerListeners.iterator();
            while (listeners.hasNext()) {
                LocationFinder.this.locationManager.removeUpdates(listeners.next());
            }
            // If no provider answered within the 20 seconds, the long-lived listener is never
            // registered and the state is left unchanged.
            if (LocationFinder.this.bestProvider != null) {
                LocationFinder.this.locationManager.removeUpdates(LocationFinder.this.getLocationListener());
                LocationFinder.this.state = 3;
                // Posted to the UI thread because requestLocationUpdates without a Looper argument
                // binds to the calling thread's Looper and throws on a plain Timer thread.
                LocationFinder.this.context.getActivity().runOnUiThread(new UiTask(this, 1));
                LocationFinder.this.state = 1;
            }
            return;
        }

        /**
         * Keeps the long-lived listener on the best provider found; run on the UI thread.
         */
        public void followBestProvider()
        {
            LocationFinder.this.locationManager.requestLocationUpdates(LocationFinder.this.bestProvider, 0L, 0.0F, LocationFinder.this.getLocationListener());
        }
    }
}
