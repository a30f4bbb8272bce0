package app.registry;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Views grouped by the zoom level at which alone they are shown.
 */
public class ViewRegistry {

    /**
     * The key is the zoom level, and each set holds the views shown only at that level.
     */
    public final Map<Integer, HashSet<View>> views = new HashMap<Integer, HashSet<View>>();

    public ViewRegistry() {
    }
}
