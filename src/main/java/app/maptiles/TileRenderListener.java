package app.maptiles;

/**
 * Told when a tile load starts, is cancelled part way and completes. All methods do nothing
 * unless overridden.
 */
public class TileRenderListener {

    /**
     * Subclasses override only the events they need.
     */
    public void onPreLoad() {
    }

    public void onPartialLoad() {
    }

    public void onCompleteLoad() {
    }
}
