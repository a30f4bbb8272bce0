/*
 * Ball-shaped position marker: it inflates its layout into itself, sets up the shared circle
 * animation, then loads the ball pointer animation.
 */
package app.marker;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.R;

public class BallMarker extends AnimatedMarker {

	public BallMarker(Context context) {
		super(context, null, 0);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflation must come before initCircle and the lookup below, which find views in it.
		inflater.inflate(R.layout.marker_ball, this, true);
		initCircle();

		ImageView imageView = findViewById(R.id.imageViewPointer);
		imageView.setBackgroundResource(R.drawable.pointer_ball);
		// Get the background, which has been compiled to an AnimationDrawable object
		pointerAnimation = (AnimationDrawable) imageView.getBackground();
	}

}
