package app.location;

import android.location.Location;

/**
 * Finds and follows the device's position for the AR view.
 */
public interface LocationController {

    /** The best fix so far, or null before any. */
    Location getLastLocation();

    /** Gets the system's location service, when not done yet. */
    void initLocationManager();
}
