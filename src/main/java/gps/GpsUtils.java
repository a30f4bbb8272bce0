package gps;

import android.location.Location;

import com.evmerex.tabaccomapp.R;

/**
 * Grades the accuracy of the GPS fixes. The grade of the last fix decides whether recording and
 * the augmented-reality view can start.
 */
public class GpsUtils {
    public static final int ACCURACY_NONE = 0;
    public static final int ACCURACY_LOW = 1;
    public static final int ACCURACY_MEDIUM = 2;
    public static final int ACCURACY_HIGH = 3;

    /** Fixes within this many metres are high accuracy. */
    public static final float HIGH_ACCURACY_METERS = 10f;
    /** Fixes within this many metres are medium accuracy; worse ones are low. */
    public static final float MEDIUM_ACCURACY_METERS = 30f;

    /** Grade of the last fix passed to {@link #getAccuracyIcon(Location)}. */
    public static volatile int lastAccuracy = ACCURACY_NONE;

    /**
     * Grades the fix, remembers the grade and returns the drawable that shows it. A null location
     * (no fix, GPS off) gives the "no fix" icon.
     */
    public static int getAccuracyIcon(Location location) {
        int level;
        if (location == null || !location.hasAccuracy()) {
            // A fix without an accuracy still counts as a fix, graded low. canRecord then allows
            // it, but isEnabled does not.
            level = location == null ? ACCURACY_NONE : ACCURACY_LOW;
        } else if (location.getAccuracy() <= HIGH_ACCURACY_METERS) {
            level = ACCURACY_HIGH;
        } else if (location.getAccuracy() <= MEDIUM_ACCURACY_METERS) {
            level = ACCURACY_MEDIUM;
        } else {
            level = ACCURACY_LOW;
        }
        // Only this method sets the grade. canRecord and isEnabled reflect its last call, and
        // report no fix before the first one.
        lastAccuracy = level;
        switch (level) {
            case ACCURACY_HIGH:
                return R.drawable.gps_accuracy_high;
            case ACCURACY_MEDIUM:
                return R.drawable.gps_accuracy_medium;
            case ACCURACY_LOW:
                return R.drawable.gps_accuracy_low;
            default:
                return R.drawable.gps_accuracy_none;
        }
    }

    /** True when there is a GPS fix, so a track can be recorded or a waypoint placed. */
    public static boolean canRecord() {
        return lastAccuracy != ACCURACY_NONE;
    }

    /** True when the last fix is accurate enough for the augmented-reality view. */
    public static boolean isEnabled() {
        // Relies on the grade constants rising with accuracy.
        return lastAccuracy >= ACCURACY_MEDIUM;
    }
}
