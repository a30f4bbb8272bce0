package app.maptiles;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.LruCache;
import reporting.ErrorReporter;

public class BitmapCache {

	public LruCache<String, Bitmap> lruCache;
	
	/**
	 * Cache size is fixed at 1024 KB, so about eight 256x256 RGB_565 tiles; maxMemory is computed
	 * but not used for sizing.
	 */
	public BitmapCache() {
		// Get an MD5 MessageDigest obj from java.security lib
		try {
			MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
            ErrorReporter.getInstance().report(e);
		}

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

		final int mCacheSize = 1024;

		this.lruCache = new BitmapLruCache(this, mCacheSize);
	}

	public void cacheBitmap(String key, Bitmap value) {
		// Add bitmap to cache if not already present.
		synchronized (this.lruCache) {
			if (this.lruCache.get(key) == null) {
				this.lruCache.put(key, value);
			}
		}
	}
}
