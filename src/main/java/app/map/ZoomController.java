/*
 * Turns a continuous zoom value into a level in a list of tile layers and tells listeners. setZoom
 * does nothing while levelCount is 0, so tiles must hold levelCount layers and levelCount be set
 * first. It clamps the zoom to the min and max, rounds it to six decimals, picks a level from its
 * logarithm unless levelFixed holds, and derives tileScale, scaleFactor and pixel sizes from that
 * level's layer. The last layer gets scaleFactor 1 and each earlier one is 2 to the level step
 * times larger. Listeners hear only what changed since the last report.
 */
package app.map;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ZoomController {
    /**
     * Zoom values are rounded to millionths, so tiny float differences do not count as changes.
     */
    public static final double SCALE_FACTOR = Math.pow(10, 6);
    public static final double INVERSE_SCALE = 1 / SCALE_FACTOR;
    public final TileSpecList tiles;
    public final List<ZoomListener> listeners;
    public final Collection<OnBoundsChangedListener> boundsListeners;
    public final Rect viewport;
    public final double minZoom;
    public final double maxZoom;
    public int levelStep;
    public double currentZoom;
    /**
     * Starts at -1 so the first successful setZoom always reports a level change.
     */
    public int notifiedLevel;
    public int zoomLevel;
    public double tileScale;
    public double logBase;
    public TileSpec currentTile;
    public int levelCount;
    /**
     * When true, setZoom keeps the existing zoomLevel and only recomputes the scales for it.
     */
    public boolean levelFixed;
    public int pixelWidth;
    public int pixelHeight;
    public double scaleFactor;

    public ZoomController(final int levelStep, final double minZoom, final double maxZoom) {
        this.tiles = new TileSpecList();
        this.listeners = new ArrayList<ZoomListener>();
        this.boundsListeners = new HashSet<OnBoundsChangedListener>();
        this.viewport = new Rect();
        this.currentZoom = 1;
        this.notifiedLevel = -1;
        this.levelFixed = false;
        this.levelStep = levelStep;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        // Levels differ by a factor of 2 to the power of the level step, as the scales do, e.g.
        // level step 2 gives base log 4.
        this.logBase = levelStep * Math.log(2);
    }

    public static double roundScale(final double scale, final int levelCount, final int zoomLevel,
                                    final int levelStep) {
        // Precedence makes the shift amount the product with levelStep, e.g. 3 levels, level 0,
        // level step 2 gives 1 shifted by 4, i.e. 16.
        final double newScale =
            (double) (1 << (levelCount - 1 - zoomLevel) * levelStep);
        // Rounded to millionths, e.g. zoom 0.25 at that multiplier of 16 gives 4.0.
        return Math.round(scale * newScale * SCALE_FACTOR) /
            SCALE_FACTOR;
    }

    public void setZoom(double v) {
        if (this.levelCount == 0) {
            return;
        }
        v = Math.max(Math.min(v, this.maxZoom), this.minZoom);
        v = Math.round(v * SCALE_FACTOR) / SCALE_FACTOR;
        // Compared after clamping and rounding, so a request that rounds to the current zoom is no
        // change.
        final boolean didChange = this.currentZoom != v;
        this.currentZoom = v;
        if (this.levelCount == 0) {
            this.zoomLevel = 0;
            this.scaleFactor = v;
            this.tileScale = v;
            this.pixelWidth = (this.pixelHeight = 0);
            this.currentTile = null;
            return;
        }
        final TileSpec last = this.tiles.getLast();
        final TileSpec first = this.tiles.getFirst();
        if (!this.levelFixed) {
            // Subtracting a millionth sends exact powers to the level drawn at tile scale 1. With
            // 3 levels and step 2, zoom 0.25 gives log(0.249999)/ln 4, about -1.000003, floor -2,
            // so level 1, whose factor 4 gives tileScale 1. Zoom 1 gives level 2. A zoom at or
            // below a millionth yields a non-finite logarithm, which the int cast and clamp turn
            // into level 0.
            this.zoomLevel = Math.min(Math.max((int) (this.levelCount +
                Math.floor(Math.log(this.currentZoom - INVERSE_SCALE) / this.logBase)), 0), this.levelCount - 1);
        }
        this.currentTile = this.tiles.get(this.zoomLevel);
        this.tileScale =
            roundScale(this.currentZoom, this.levelCount, this.zoomLevel, this.levelStep);
        // Same power-of-two multiplier that roundScale uses, e.g. level 1 of 3 with step 2 gives
        // 4.
        this.scaleFactor = (double) (1 << (this.levelCount - this.zoomLevel - 1) * this.levelStep);
        // Full size of the chosen layer scaled up to the common base resolution.
        this.pixelWidth = (int) (this.currentTile.width * this.scaleFactor);
        this.pixelHeight = (int) (this.currentTile.height * this.scaleFactor);
        if (didChange || this.zoomLevel != this.notifiedLevel) {
            // Each listener gets the scale callback before the level callback, and the old level
            // passed is -1 on the first report.
            for (final ZoomListener listener : this.listeners) {
                if (didChange) {
                    listener.onScaleChanged(this.currentZoom);
                }
                if (this.zoomLevel != this.notifiedLevel) {
                    listener.onLevelChanged(this.notifiedLevel, this.zoomLevel);
                }
            }
            // Set after all listeners ran, so a listener calling setZoom again still sees the old
            // level as unreported.
            this.notifiedLevel = this.zoomLevel;
        }
    }
}
