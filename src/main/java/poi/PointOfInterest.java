package poi;

import android.location.Location;

import geometry.camera.VirtualCamera;
import placemark.ArConfig;

/**
 * A place shown in the AR view. Points sort by their importance, then by distance.
 */
public interface PointOfInterest extends Comparable<PointOfInterest> {

    String getName();

    double getLatitude();

    double getLongitude();

    /**
     * Distance to the device. It decides the order between points of equal importance, so set it
     * before sorting.
     */
    void setDistance(double distance);

    boolean isSelected();

    void setSelected(boolean selected);

    /** Paints the point as last projected. */
    void draw(ArConfig config);

    /**
     * Must be consistent with equals if points are kept in sorted sets.
     */
    @Override
    int compareTo(PointOfInterest other);

    /** Works out the point's offset from the device at this location. */
    void onLocationChanged(Location location);

    /** Projects the point onto the screen of camera, shifted by addX and addY pixels. */
    void projectToScreen(VirtualCamera camera, float addX, float addY);
}
