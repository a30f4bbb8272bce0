package app.overlay;

import android.graphics.Color;

import placemark.ArConfig;
import placemark.PlacemarkStyle;

/**
 * Fixed-size style for an overlay place-mark ({@link PlacemarkStyle}).
 */
public class FixedSizeStyle implements PlacemarkStyle {

	public static final int NONE = 0;

	static {
		// Computes a colour once when the class loads; the result is not stored.
		Color.argb(100, 0, 0, 200);
	}

	public FixedSizeStyle() {

	}

	/**
	 * Paints the place-mark as a translucent blue square of the fixed size.
	 */
	@Override
	public void apply(ArConfig config) {
		config.setFill(true);
		config.setColor(Color.argb(100, 0, 0, 200));
		config.paintRect(0, 0, getWidth(), getHeight());
	}

	@Override
	public float getWidth() {
		// Width and height are a constant 80, whatever the config.
		return 80;
	}

	@Override
	public float getHeight() {
		return 80;
	}


}
