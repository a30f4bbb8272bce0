package app.marker;

import app.touch.Waypoint2;

import android.content.Context;
import android.util.AttributeSet;

public class WaypointMarker extends AnimatedMarker {

	public WaypointMarker(Context context, AttributeSet attrs, int defStyle) {
		// The attrs argument is dropped; callers' attributes never reach the view.
		super(context, null, defStyle);
	}

	public void setWaypoint(Waypoint2 waypoint) {
	}

}
