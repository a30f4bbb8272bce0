package app.maptiles;

import android.graphics.Bitmap;

import android.util.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {

	public BitmapLruCache(BitmapCache cache, int maxSizeInKilobytes) {
		super(maxSizeInKilobytes);
	}

	// Measure item size in kilobytes rather than units which is more practical
	// for a bitmap cache
	@Override
	public int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}
}
