package app.marker;

import app.map.ZoomController;
import app.touch.TouchHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import com.evmerex.tabaccomapp.R;

/* Marker overlay that holds callouts; a touch clears them once
 * a clear has been requested. */
@SuppressLint("ViewConstructor")
public class CalloutLayout extends MarkerOverlay implements TouchHandler {

	/**
	 * Passes a null compass sensor, so this overlay must never be switched to the compass marker;
	 * it starts with a waypoint marker active instead.
	 */
	public CalloutLayout(Context context, ZoomController mapState) {
		super(context, mapState, null);
		activeMarker = new WaypointMarker(context, null, 0);
		setId(R.id.callout_manager);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that arrive after clearPending is set remove callouts; otherwise the event
		// is not consumed.
		if (clearPending) {
			// Remove all child views
			while (getChildCount() > 0) {
				// Always removes index 0 because each removal shifts the remaining children down.
				removeView(getChildAt(0));
			}
			clearPending = false;

			return true;
		}

		return false;
	}

	public boolean clearPending;
}
