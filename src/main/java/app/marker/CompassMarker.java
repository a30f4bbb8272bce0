package app.marker;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.R;

import compass.HeadingListener;

public class CompassMarker extends AnimatedMarker implements HeadingListener {

	public CompassMarker(Context context) {
		super(context, null, 0);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.marker_arrow, this, true);
		initCircle();

		ImageView imageView = findViewById(R.id.imageViewPointer);
		imageView.setBackgroundResource(R.drawable.pointer_arrow);
		pointerAnimation = (AnimationDrawable) imageView.getBackground();
	}

	/**
	 * Turns the arrow to the heading; the map is north-up, so the arrow points where the device
	 * faces.
	 */
	@Override
	public void onBearingChanged(float heading) {
		// Ignore heading changes smaller than 5 degrees.
		if (Math.abs(heading - this.heading) < 5) {
			// Within 5 degrees the stored heading is kept, so slow drift builds up until it passes
			// the threshold; 359 to 1 counts as a 358 degree change.
			return;
		}
		this.heading = heading;
		// The view rotates clockwise for positive angles, as compass headings do.
		this.setRotation(heading);
	}

	public float heading = 0;
}
