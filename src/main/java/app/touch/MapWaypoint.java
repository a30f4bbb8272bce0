package app.touch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * A waypoint placed on the map: its id, title and icon index, and its position in map pixels of
 * the top zoom level. The icon bitmaps and the current map scale are shared by all.
 */
public class MapWaypoint {

    /** Map pixel size of the top zoom level, in metres. */
    public static final double METRES_PER_PIXEL = 2.5;
    /** Ground size of a pixel of web-map level 0 at the latitude of the Alps (46.5 N), in metres. */
    public static final double LEVEL0_METRES_PER_PIXEL = 156543.03 * Math.cos(Math.toRadians(46.5));

    /**
     * Null until loadIcons succeeds; after that there is one bitmap per entry of
     * WaypointIcons.icons.
     */
    public static Bitmap[] bitmaps;
    /** Icon anchor, as a fraction of the icon size. */
    public static float anchorX = 0.5f;
    public static float anchorY = 0.5f;
    /** The current map scale and its web-map zoom level. */
    public static double scale = 1.0;
    /**
     * Must stay below LEVEL0_METRES_PER_PIXEL, which is computed at class init. Placed above it,
     * the constant would still be 0 and the level would be wrong.
     */
    public static int level = webLevel(1.0);

    public long id;
    public String title;
    public int category;
    /** Shown on the map (the waypoint's show flag). */
    public boolean visible;
    /** Web-map zoom level of the map when the waypoint was last shown. */
    public int zoomLevel;
    public int x;
    public int y;

    public MapWaypoint(Waypoint wp, Point p) {
        this(wp, p.x, p.y);
    }

    public MapWaypoint(Waypoint wp, int x, int y) {
        this.id = wp.id;
        this.title = wp.name;
        this.category = wp.image;
        this.visible = wp.visible;
        this.x = x;
        this.y = y;
        // Records the level current when the waypoint is made.
        this.zoomLevel = level;
    }

    /**
     * Draws the icons of WaypointIcons.icons into bitmaps; false when one cannot be loaded.
     */
    public static boolean loadIcons(Resources resources) {
        int[] ids = WaypointIcons.icons;
        // Filled aside and published only when every icon has loaded, so a failure leaves the
        // previous bitmaps in place.
        Bitmap[] loaded = new Bitmap[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Drawable drawable;
            try {
                drawable = resources.getDrawable(ids[i], null);
            } catch (Resources.NotFoundException e) {
                return false;
            }
            if (drawable == null) {
                return false;
            }
            // Drawables without an intrinsic size report -1. Using at least 1 px keeps
            // createBitmap from throwing on a non-positive size.
            int w = Math.max(drawable.getIntrinsicWidth(), 1);
            int h = Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            loaded[i] = bitmap;
        }
        bitmaps = loaded;
        return true;
    }

    public static Bitmap[] getBitmaps() {
        return bitmaps;
    }

    /** The icon of an icon index; unknown indexes get the default icon 0. */
    public static Bitmap iconFor(Bitmap[] icons, int category) {
        // With no icons loaded the result is null, and callers skip drawing.
        if (icons == null || icons.length == 0) {
            return null;
        }
        return icons[(category >= 0 && category < icons.length) ? category : 0];
    }

    public static void updateScale(double zoom) {
        scale = zoom;
        level = webLevel(zoom);
    }

    /** The web-map zoom level whose pixels are closest to the map's at this scale. */
    public static int webLevel(double zoom) {
        // A level-0 pixel is about 107765 m (156543.03 x cos 46.5 degrees). At zoom 1 a map pixel
        // is 2.5 m, and log2(107765 / 2.5) is about 15.4, giving level 15. Zoom 0.5 gives 14.
        return (int) Math.round(Math.log(LEVEL0_METRES_PER_PIXEL * zoom / METRES_PER_PIXEL) / Math.log(2));
    }
}
