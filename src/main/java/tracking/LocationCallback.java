/*
 * Receives GPS fixes with an availability flag, plus provider enable and disable events.
 */
package tracking;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location, boolean gpsAvailable);
    void onEnabled();
    void onDisabled();
}
