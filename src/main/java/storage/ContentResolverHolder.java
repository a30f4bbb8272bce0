package storage;

import android.content.ContentResolver;

/**
 * Keeps the application's ContentResolver for code that has no Context at hand.
 */
public class ContentResolverHolder {
    /**
     * Null until init runs; a later call replaces it.
     */
    public static ContentResolver contentResolver;

    public static void init(ContentResolver resolver) {
        contentResolver = resolver;
    }
}
