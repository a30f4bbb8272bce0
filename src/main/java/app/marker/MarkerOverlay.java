package app.marker;

import app.map.ZoomController;
import app.map.ZoomListener;
import app.map.view.ScaleLayoutBase;
import app.map.view.ScaledAnchorLayout;
import sensor.CompassSensor;
import app.registry.ViewRegistry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.evmerex.tabaccomapp.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/* Shows the position marker on the map, either as a ball or,
 * on devices with a compass, as an arrow rotated by the heading.
 */
@SuppressLint("ViewConstructor")
public class MarkerOverlay extends ScaledAnchorLayout implements ZoomListener {

	public MarkerOverlay(Context context, ZoomController mapState,
						 CompassSensor compassSensor) {
		super(context);
		this.mapState = mapState;
		// Register at the front of the listener list
		this.mapState.listeners.listIterator().add(this);

		this.compassSensor = compassSensor;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String markerPref = prefs.getString("pref_marker_key", "0");
		// Throws NumberFormatException if the stored preference isn't an integer string; the
		// parsed value isn't used yet.
		final int markerIndex = Integer.parseInt(markerPref);
		// XXX: See if markerIndex tells us the type of marker we should use.
		// If so, we won't need to instantiate every marker.
		ballMarker = new BallMarker(context);
		final PackageManager manager = context.getPackageManager();
		// The compass marker only exists when the device reports a compass, so compassMarker can
		// be null everywhere below.
		hasCompass = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		if (hasCompass) {
			compassMarker = new CompassMarker(context);
		} else {
			compassMarker = null;
		}

		// Scale the markers down to half size.
		scaleX = 0.5f;
		scaleY = 0.5f;
		// Re-layout so the 0.5 scale applies to children already placed.
		this.requestLayout();

		this.setId(R.id.marker_manager);
	}

	public final void addMarkerAt(final Point anchor) {
		// Before setMarker chooses a marker there is nothing to place.
		if (activeMarker == null) return;

		// Anchor the marker at its center
		final ScaleLayoutBase.ScaleParams params = new ScaleLayoutBase.ScaleParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, anchor.x, anchor.y,
				0.5f, 0.5f);
		// A view can have only one parent, so callers remove the active marker before calling this
		// again.
		this.addView(activeMarker, params);
	}

	@Override
	public void onLevelChanged(int oldLevel, int newLevel) {
		// Hide markers that are not in the current zoom level, and
		// show markers that are in the current zoom level.
		final int currentZoom = mapState.zoomLevel;

		// Remove any views that are no longer part of the scene,
		// i.e. whose parent has been cleared.
		for (Map.Entry<Integer, HashSet<View>> group: markerViews.views.entrySet()) {
			final HashSet<View> currentLevel = group.getValue();

			Iterator<View> iterator = currentLevel.iterator();
			while (iterator.hasNext()) {
				View view = iterator.next();
				if (view.getParent() == null) {
					iterator.remove();
				}
			}
		}

		// Set all views in all visibility groups.
		for (Map.Entry<Integer, HashSet<View>> group: markerViews.views.entrySet()) {
			final int visibility;
			final Integer showAtLevel = group.getKey();
			// Integer equals against the unboxed zoom compares values, not identity.
			if (showAtLevel.equals(currentZoom)) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}

			final HashSet<View> currentLevel = group.getValue();
			for (View marker: currentLevel) {
				marker.setVisibility(visibility);
			}
		}
	}

	@Override
	public void onScaleChanged(double newScale) {
		this.setScale(newScale);
	}

	public Point getLastPosition() {
		return lastPosition;
	}

	// -1 turns off the compass marker, 0 selects the ball marker,
	// 1 selects the compass marker.
	public void setMarker(int markerType) {
		switch (markerType) {
			case -1:
				// Only stops the compass while it is active; activeMarker is left unchanged.
				if (activeMarker == compassMarker && compassMarker != null) {
					// Ignore updates from the compass
					compassSensor.listeners.remove(compassMarker);

					compassMarker.setVisibility(View.GONE);
					compassMarker.stopAnimations();
				}

				break;
			case 0:
				// Assumes compassSensor is non-null whenever the device has a compass.
				if (hasCompass) {
					// Ignore updates from the compass
					compassSensor.removeListener(compassMarker);

					if (compassMarker != null) {
						compassMarker.setVisibility(View.GONE);
						compassMarker.stopAnimations();
					}
				}

				ballMarker.setVisibility(View.VISIBLE);
				ballMarker.circleAnimation.start();
				ballMarker.pointerAnimation.start();
				activeMarker = ballMarker;
				break;
			case 1:
				// Switching returns early, leaving the current marker shown.
				if (compassSensor == null) {
					Log.e(TAG, "compass is null!");
					return;
				}

				// Use compass data to rotate the image
				ballMarker.setVisibility(View.GONE);
				ballMarker.stopAnimations();

				// Adds compassMarker even when it is null, and sets activeMarker to null in that
				// case, so addMarkerAt then does nothing.
				compassSensor.listeners.add(compassMarker);

				if (compassMarker != null) {
					compassMarker.setVisibility(View.VISIBLE);
					compassMarker.circleAnimation.start();
					compassMarker.pointerAnimation.start();
				}

				activeMarker = compassMarker;
				break;
			default:
				Log.e(TAG, "error: switchMarker->markerIndex: " + markerType);
		}
	}

	public void setMarkerPosition(Point markerPos) {
		// Removing first lets addMarkerAt re-add the same view with new anchor params.
		this.removeView(activeMarker);
		addMarkerAt(markerPos);
		// Copied field by field because lastPosition is final and shared via getLastPosition.
		lastPosition.x = markerPos.x;
		lastPosition.y = markerPos.y;

	}

	public AnimatedMarker activeMarker;
	public final AnimatedMarker ballMarker;
	public final CompassSensor compassSensor;
	public final CompassMarker compassMarker;

	public final ZoomController mapState;

	public final ViewRegistry markerViews = new ViewRegistry();

	public final Point lastPosition = new Point(0,0);

	public final boolean hasCompass;

	public static final String TAG = MarkerOverlay.class.getSimpleName();

}
