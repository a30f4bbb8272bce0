package util;

import android.os.Bundle;

/**
 * Small Bundle builders.
 */
public class BundleUtils {

    /** A new Bundle that holds one string. */
    public static Bundle withString(String key, String value) {
        Bundle bundle = new Bundle();
        // A null value is stored as null under the key.
        bundle.putString(key, value);
        return bundle;
    }
}
