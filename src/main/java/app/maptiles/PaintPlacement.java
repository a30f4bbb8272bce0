/*
 * Pairs a paint with the x offset and baseline y where a label is drawn.
 */
package app.maptiles;

import android.graphics.Paint;

public class PaintPlacement {
    public final Paint paint;
    public final float offsetX;
    public final float offsetY;

    public PaintPlacement(Paint p, float x, float y) {
        this.paint = p;
        this.offsetX = x;
        this.offsetY = y;
    }
}
