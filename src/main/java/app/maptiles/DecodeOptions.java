/*
 * Holds two bitmap decode setups that differ only in sampling; both decode mutable RGB_565 bitmaps
 * without dithering.
 */
package app.maptiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DecodeOptions {
	
	public final BitmapFactory.Options fullOptions;
    public final BitmapFactory.Options halfOptions;

	public DecodeOptions() {
		fullOptions = new BitmapFactory.Options();
        fullOptions.inDither = false;
        fullOptions.inMutable = true;

        fullOptions.inPreferQualityOverSpeed = false;
        fullOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        halfOptions = new BitmapFactory.Options();
        halfOptions.inDither = false;
        halfOptions.inMutable = true;

        halfOptions.inPreferQualityOverSpeed = false;
        halfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // A sample size of 2 halves each side, so a 256 by 256 source decodes to 128 by 128.
        halfOptions.inSampleSize = 2;
	}

}
