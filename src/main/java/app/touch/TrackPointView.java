package app.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import java.util.List;

import tracking.TrackSession;

/**
 * Draws one segment of a track: the line through the x,y pairs coords[segment.startIndex ..
 * segment.endIndex) (map pixels of the top zoom level) times the map scale, in the track colour,
 * and the icons of the waypoints of that segment. It draws only while its box meets the
 * viewport and the track is shown on the map.
 */
@SuppressLint("ViewConstructor")
public class TrackPointView extends View {
    public static final String TAG = TrackPointView.class.getSimpleName();

    /** Track colours by colour index (TrackSession.color). */
    public static int[] colors;
    /** Paints by colour value (absolute). */
    public static SparseArray<TrackColor> colorMap;
    /** Waypoint icons by icon index, and their anchor as a fraction of the icon size. */
    public static Bitmap[] bitmaps;
    public static float anchorX;
    public static float anchorY;

    public static TrackColor createColor(int color, int strokeSize) {
        return new TrackColor(color, strokeSize);
    }

    public final TrackSession track;
    public final TrackSegment segment;
    public final float[] coords;
    public final List<MapWaypoint> points;
    public TrackColor color;
    public float scale = 1f;
    /** The segment box times the scale, widened by the line width. */
    public final RectF bounds = new RectF();
    public boolean inView;
    public final Path path = new Path();

    public TrackPointView(Context context, TrackSession track, TrackSegment segment, float[] coords, List<MapWaypoint> points) {
        super(context);
        this.track = track;
        this.segment = segment;
        this.coords = coords;
        this.points = points;
        // Set before setScale so the first bounds already include the stroke width.
        this.color = colorOf(track.color);
        // scale still holds its field default of 1 here.
        setScale(scale);
    }

    public static TrackColor colorOf(int colorIndex) {
        if (colors == null || colorMap == null || colors.length == 0) {
            return null;
        }
        // Out-of-range indexes fall back to colour 0. Paints are looked up by absolute value, so a
        // negative entry finds the same paint as its positive.
        int index = (colorIndex >= 0 && colorIndex < colors.length) ? colorIndex : 0;
        return colorMap.get(Math.abs(colors[index]));
    }

    public long getTrackId() {
        return track.id;
    }

    public void setScale(float scale) {
        this.scale = scale;
        // The pad is the stroke width in screen pixels and is not scaled, since the paint width is
        // fixed at every zoom.
        float pad = (color != null) ? color.paint.getStrokeWidth() : 0f;
        bounds.set(segment.left * scale - pad, segment.top * scale - pad,
                segment.right * scale + pad, segment.bottom * scale + pad);
    }

    /** Bounds, path and drawing follow the segment after points were added. */
    public void refresh() {
        setScale(scale);
        rebuild();
        invalidate();
    }

    public void updateBounds(RectF viewport, float zoom) {
        setScale(zoom);
        inView = RectF.intersects(bounds, viewport);
        // Off-screen segments keep a stale path, which onDraw ignores while inView is false.
        if (inView) {
            rebuild();
        }
        invalidate();
    }

    /** Builds the scaled line of the segment. */
    public void rebuild() {
        path.reset();
        // Ends are clamped to the array, so a range past its end draws only the pairs that are
        // present.
        int end = Math.min(segment.endIndex, coords.length);
        int start = Math.max(segment.startIndex, 0);
        // With fewer than one x,y pair the path stays empty.
        if (end - start < 2) {
            return;
        }
        path.moveTo(coords[start] * scale, coords[start + 1] * scale);
        // The test i + 1 < end stops before a lone trailing x. For example, start 4 and end 10
        // join the pairs at 4, 6 and 8.
        for (int i = start + 2; i + 1 < end; i += 2) {
            path.lineTo(coords[i] * scale, coords[i + 1] * scale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!inView || !track.visible) {
            return;
        }
        if (color != null) {
            canvas.drawPath(path, color.paint);
        }
        if (bitmaps == null) {
            return;
        }
        for (MapWaypoint wp : points) {
            Bitmap icon = MapWaypoint.iconFor(bitmaps, wp.category);
            if (icon == null || !wp.visible) {
                continue;
            }
            // Icons are not scaled; only their position follows the scale, offset so the anchor
            // sits on the point.
            float left = wp.x * scale - anchorX * icon.getWidth();
            float top = wp.y * scale - anchorY * icon.getHeight();
            canvas.drawBitmap(icon, left, top, null);
        }
    }
}
