/*
 * Callback for the waypoint icon grid popup; it receives the index of the chosen icon.
 */
package app.ui;

public interface OnWaypointSelectedListener {
    void onWaypointSelected(int index);
}
