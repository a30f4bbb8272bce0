/*
 * Callbacks that ZoomController.setZoom makes when the zoom value or the zoom level changes.
 */
package app.map;

public interface ZoomListener {

    void onLevelChanged(int oldLevel, int newLevel);

    void onScaleChanged(double scale);
}
