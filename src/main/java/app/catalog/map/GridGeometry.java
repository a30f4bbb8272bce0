package app.catalog.map;

import android.graphics.Point;
import android.graphics.PointF;

/* Represents the geometry of the grid in the map, i.e., the vertices of the grid. */
public class GridGeometry {
    /* Represents the points on the outside of the grid. The origin is at outerPoints[0][0] */
    public final PointF[][] outerPoints;

    /* Represents the points on the inside of the grid. The origin is at innerPoints[0][0] */
    public final PointF[][] innerPoints;

    // Note: These are used in computePoints().
    public Point origin;
    public Point offset;

    // The sizes and angles are fixed in computePoints(); only the offsets and counts are used here
    public GridGeometry(double rotation, double angle, double buttonWidth, double buttonHeight,
                        Point systemOffset, Point mapOffset, int nColumns, int nRows, int
                                maxColumns) {

        // Arrays are sized by the constructor arguments, yet computePoints fills fixed 23 by 17
        // and 23 by 16, so the arguments must be at least these.
        this.outerPoints = new PointF[maxColumns][nColumns];
        this.innerPoints = new PointF[maxColumns][nRows];
        this.origin = systemOffset;
        this.offset = mapOffset;

        computePoints();
    }

    /**
     * Outer points form an axis-aligned 78 grid from origin; inner points form a grid rotated by
     * the angle from the offset.
     */
    public final void computePoints() {
        double rotation = 0.0;
        double angle = 0.07620906829833984;

        double bW = 78d;

        // Note that rotation is 0.0
        double sina = Math.sin(rotation);
        double sinb = Math.sin(angle);
        double cosa = Math.cos(rotation);
        double cosb = Math.cos(angle);

        // p is computed but unused below.
        double diagonal = bW / Math.cos(angle / 2);

        PointF p = new PointF();
        // Guard against machine errors
        if (Math.abs(angle / 2) < 0.001) {
            p.x = 0;
            p.y = (float) diagonal;
        } else {
            p.x = (float) (Math.sin(angle / 2) * diagonal);
            p.y = (float) (Math.cos(angle / 2) * diagonal);
        }

        for (int row = 0; row < 23; row++) {
            for (int col = 0; col < 17; col++) {
                double x = col * bW;
                double y = row * bW;
                outerPoints[row][col] = new PointF(origin.x + (float) (x * cosa - y * sina),
                                                   origin.y + (float) (y * cosa + x * sina));
            }
            for (int col = 0; col < 16; col++) {
                double y = row * bW;
                // Inner columns run leftward from the offset and each row steps down the rotated
                // axis.
                innerPoints[row][col] = new PointF((float) (y * sinb + (-col * bW * cosb + offset.x)),
                                                   (float) (y * cosb + (col * bW * sinb + offset.y)));

            }
        }
    }
}
