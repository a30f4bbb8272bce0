package app.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.ui.ContentClickListener;
import hotspot.HotSpotList;
import hotspot.OverlayItem;

/**
 * Draws the free waypoints (those of no track) inside the viewport at the map scale, and keeps a
 * hot spot on each icon shown, so that a tap on it opens its callout.
 */
@SuppressLint("ViewConstructor")
public class WayPointOverlay extends View {

    public static int REQUEST_CODE = 1;

    public final List<MapWaypoint> waypoints = new ArrayList<MapWaypoint>();
    /** Current map scale. */
    public float zoom = 1f;
    /** The viewport in map pixels of the top zoom level. */
    public final RectF bounds = new RectF();
    public final TouchHandler touchHandler;
    public final HotSpotList hotSpots;
    public final Bitmap[] bitmaps;
    public final float anchorX;
    public final float anchorY;
    /** The hot spots this overlay has put into hotSpots. */
    public final List<OverlayItem> hotSpotItems = new ArrayList<OverlayItem>();

    public WayPointOverlay(Context context, Bitmap[] bitmaps, float anchorX, float anchorY,
                           TouchHandler touchHandler, HotSpotList hotSpots) {
        super(context);
        this.bitmaps = bitmaps;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.touchHandler = touchHandler;
        this.hotSpots = hotSpots;
    }

    public void addWaypoint(MapWaypoint waypoint) {
        waypoints.add(waypoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Hot spots from the last draw are taken out of the shared list first, so icons that left
        // the viewport lose theirs and no duplicates build up.
        hotSpots.items.removeAll(hotSpotItems);
        hotSpotItems.clear();
        // Sizes below are divided by zoom. At zero or less nothing is drawn and the hot spots stay
        // cleared.
        if (zoom <= 0f) {
            return;
        }
        for (MapWaypoint wp : waypoints) {
            Bitmap icon = MapWaypoint.iconFor(bitmaps, wp.category);
            if (icon == null || !wp.visible) {
                continue;
            }
            int w = icon.getWidth();
            int h = icon.getHeight();
            // the icon keeps its pixel size; in map pixels it covers size / zoom
            float left = wp.x - anchorX * w / zoom;
            float top = wp.y - anchorY * h / zoom;
            // Example: a 32 px icon with anchorX 0.5 at zoom 2 spans 16 map pixels, from x - 8 to
            // x + 8.
            RectF area = new RectF(left, top, left + w / zoom, top + h / zoom);
            if (!RectF.intersects(area, bounds)) {
                continue;
            }
            canvas.drawBitmap(icon, wp.x * zoom - anchorX * w, wp.y * zoom - anchorY * h, null);
            wp.zoomLevel = MapWaypoint.level;
            Rect hit = new Rect();
            // roundOut grows the area to whole pixels, so the hit rectangle never falls short of
            // the icon.
            area.roundOut(hit);
            OverlayItem item = new OverlayItem(hit, new ContentClickListener(this, wp, 1));
            hotSpotItems.add(item);
            hotSpots.items.add(item);
        }
    }
}
