package app.marker;

import app.touch.MapWaypoint;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class WaypointMarker extends AnimatedMarker {

	public WaypointMarker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the waypoint's title in the callout.
	 */
	public void setWaypoint(MapWaypoint waypoint) {
		if (label == null) {
			label = new TextView(getContext());
			label.setBackgroundColor(Color.WHITE);
			label.setTextColor(Color.BLACK);
			// the callout layer draws its children at half size
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			label.setPadding(24, 12, 24, 12);
			addView(label);
		}
		label.setText(waypoint.title);
	}

	public TextView label;

}
