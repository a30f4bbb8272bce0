/*
 * Static helpers: mapPoint links lastPoint to a grid point and returns another grid point,
 * requireNonNull rejects a zero int, concat appends a number, and describeObject calls toString.
 */
package app.touch;

import android.graphics.PointF;

import app.catalog.map.GridOverlay;

public final class TrackUtils {

    /**
     * Adds an edge from lastPoint to cell (row, col) but returns the point at (0, rows).
     */
    public static PointF mapPoint(GridOverlay osmMapFragment, int row, int col, PointF lastPoint, int rows) {
        PointF pointF = osmMapFragment.innerPoint(row, col);
        osmMapFragment.addEdge(lastPoint, pointF);
        return osmMapFragment.innerPoint(0, rows);
    }

    public static void requireNonNull(int value, String must_not_be_null) {
        if (value == 0) {
            throw new NullPointerException(must_not_be_null + " must not be null");
        }
    }

    public static String concat(String s, int size) {
        return s + size;
    }

    public static void describeObject(Object o) {
        if (o != null) {
            o.toString();
        }
    }
}
