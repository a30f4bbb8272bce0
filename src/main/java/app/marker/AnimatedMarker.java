/*
 * Base frame layout for position markers, each holding a circle and a pointer frame animation;
 * subclasses inflate their layout, call initCircle, then assign pointerAnimation.
 */
package app.marker;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.R;

public abstract class AnimatedMarker extends FrameLayout {

	public AnimatedMarker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Requires the inflated layout to contain imageViewCircle.
	 */
	public void initCircle() {
		ImageView imageView = findViewById(R.id.imageViewCircle);
		imageView.setBackgroundResource(R.drawable.circle);
		// Get the background, which has been compiled to an AnimationDrawable object
		circleAnimation = (AnimationDrawable) imageView.getBackground();
		// Adjacent frames cross-fade over 500 ms each way.
		circleAnimation.setEnterFadeDuration(500);
		circleAnimation.setExitFadeDuration(500);
	}


	/**
	 * Both animations must be assigned first.
	 */
	public void stopAnimations() {
		circleAnimation.stop();
		pointerAnimation.stop();
	}

	public AnimationDrawable pointerAnimation;
	public AnimationDrawable circleAnimation;

}
