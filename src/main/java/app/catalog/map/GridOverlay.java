/*
 * Draws the blue hairline grid of the catalog map from the vertices of a GridGeometry. The
 * constructor records every line once into three paths, and onDraw only strokes them: boundaryPath
 * for the outer grid, edgePath for the inner grid and gridPath for the 17 connectors between the
 * two. Points are fetched through outerPoint and innerPoint, which take a column counted from the
 * right end of a vertex row and a row that is the array's first index. linkPoint and mapPoint each
 * add one line and return the start of the next, so the deeply nested calls below are evaluated
 * inside-out.
 */
package app.catalog.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

public class GridOverlay extends View {
    /**
     * The geometry's own arrays, shared by reference.
     */
    public final PointF[][] outerPoints;
    public final PointF[][] innerPoints;

    /**
     * Lengths of the outer and inner arrays' second dimension, used to mirror column indexes in
     * outerPoint and innerPoint.
     */
    public final int columnCount;
    public final int rowCount;

    public final Paint paint;

    public final Path boundaryPath;
    public final Path edgePath;
    public final Path gridPath;

    public GridOverlay(Context context, GridGeometry geometry) {
        super(context);

        this.outerPoints = geometry.outerPoints;
        this.innerPoints = geometry.innerPoints;
        this.columnCount = 17;
        this.rowCount = 16;

        paint = new Paint();
        paint.setColor(0xFF186AAC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(false);
        // Stroke width 0 gives a one-pixel hairline whatever the canvas scale.
        paint.setStrokeWidth(0);

        // In the outer chain below, the innermost linkPoint adds the line along vertex row 0 from
        // column 16 to column 0, from (397, 382) to (1645, 382), and hands outerPoint(16, 1) on as
        // the start of row 1; this repeats up to row 16, and row 17 gets a line ending at column
        // 2.
        boundaryPath = new Path();
        edgePath = new Path();
        gridPath = new Path();

        /* Outline */
        addBoundary(linkPoint(16, linkPoint(15, linkPoint(14, linkPoint(13,
                linkPoint(12, linkPoint(11, linkPoint(10, linkPoint(9, linkPoint(8,
                        linkPoint(7, linkPoint(6, linkPoint(5, linkPoint(4, linkPoint(3,
                                linkPoint(2,
                                        linkPoint(1,
                                                linkPoint(0,
                                                        outerPoint(16, 0),
                                                        16, 1),
                                                16, 2),
                                        16, 3),
                                16, 4), 16, 5), 16, 6), 16, 7), 16, 8), 16, 9), 16, 10), 16, 11),
                        16, 12), 16, 13), 16, 14), 16, 15), 16, 16), 16, 17), outerPoint(2, 17));
        // Vertex rows 18 to 20 get lines that stop short of the full width.
        addBoundary(outerPoint(16, 18), outerPoint(2, 18));
        addBoundary(linkPoint(19, outerPoint(12, 19), 12, 20), outerPoint(8, 20));
        // Each line keeps one column and runs across vertex rows from 0 to that column's last row,
        // which is vertical on screen.
        addBoundary(outerPoint(16, 0), outerPoint(16, 18));
        addBoundary(outerPoint(15, 0), outerPoint(15, 18));
        addBoundary(outerPoint(14, 0), outerPoint(14, 18));
        addBoundary(outerPoint(13, 0), outerPoint(13, 18));
        addBoundary(outerPoint(12, 0), outerPoint(12, 20));
        addBoundary(outerPoint(11, 0), outerPoint(11, 20));
        addBoundary(outerPoint(10, 0), outerPoint(10, 20));
        addBoundary(outerPoint(9, 0), outerPoint(9, 20));
        addBoundary(outerPoint(8, 0), outerPoint(8, 20));
        addBoundary(outerPoint(7, 0), outerPoint(7, 19));
        addBoundary(outerPoint(6, 0), outerPoint(6, 19));
        addBoundary(outerPoint(5, 0), outerPoint(5, 21));
        addBoundary(outerPoint(4, 0), outerPoint(4, 21));
        addBoundary(outerPoint(3, 0), outerPoint(3, 22));
        addBoundary(outerPoint(2, 0), outerPoint(2, 22));
        addBoundary(outerPoint(1, 0), outerPoint(1, 16));
        // Inside-out again: column 0 from row 0 to 16 first, then short lines on rows 20, 21 and
        // 22, and last column 1 from row 19 to 22.
        addBoundary(linkPoint(22, linkPoint(21, linkPoint(20, linkPoint(16, outerPointAt(0), 5, 20),
                5, 21), 3, 22), 1, 19), outerPoint(1, 22));
        // Closes column 0 between rows 19 and 22.
        addBoundary(outerPointAt(19), outerPointAt(22));
        // Inner chain, inside-out: lines along inner rows 0 to 12 from column 0 to 15, rows 13 and
        // 14 to column 4, rows 15 and 16 to column 2, each starting at innerPointAt of its row.
        addEdge(mapPoint(2, 15, mapPoint(4, 14, mapPoint(4, 13, mapPoint(15, 12,
                mapPoint(15, 11, mapPoint(15, 10, mapPoint(15, 9, mapPoint(15, 8,
                        mapPoint(15, 7, mapPoint(15, 6, mapPoint(15, 5, mapPoint(15, 4,
                                mapPoint(15, 3, mapPoint(15, 2, mapPoint(15, 1,
                                        mapPoint(15, 0, innerPointAt(0), 1), 2), 3), 4), 5), 6), 7),
                        8), 9), 10), 11), 12), 13), 14), 15), 16), innerPoint(2, 16));
        addEdge(innerPoint(6, 13), innerPoint(15, 13));
        addEdge(innerPoint(9, 14), innerPoint(15, 14));
        addEdge(innerPoint(10, 15), innerPoint(15, 15));
        addEdge(innerPoint(10, 16), innerPoint(15, 16));
        addEdge(innerPoint(11, 17), innerPoint(15, 17));
        addEdge(innerPoint(11, 18), innerPoint(15, 18));
        // Adds row 19 from column 11 to 15, then the column-0 line from inner row 0 to 16.
        addEdge(mapPoint(15, 19, innerPoint(11, 19), 0), innerPointAt(16));
        // Lines at a fixed inner column from row 0 to where that column ends.
        addEdge(innerPoint(1, 0), innerPoint(1, 16));
        addEdge(innerPoint(2, 0), innerPoint(2, 16));
        addEdge(innerPoint(3, 0), innerPoint(3, 14));
        addEdge(innerPoint(4, 0), innerPoint(4, 14));
        addEdge(innerPoint(5, 0), innerPoint(5, 12));
        addEdge(innerPoint(6, 0), innerPoint(6, 13));
        addEdge(innerPoint(7, 0), innerPoint(7, 13));
        addEdge(innerPoint(8, 0), innerPoint(8, 13));
        addEdge(innerPoint(9, 0), innerPoint(9, 14));
        addEdge(innerPoint(10, 0), innerPoint(10, 16));
        addEdge(innerPoint(11, 0), innerPoint(11, 19));
        addEdge(innerPoint(12, 0), innerPoint(12, 19));
        addEdge(innerPoint(13, 0), innerPoint(13, 19));
        addEdge(innerPoint(14, 0), innerPoint(14, 19));
        addEdge(innerPoint(15, 0), innerPoint(15, 19));

        // Connects outerPointAt(row), on x 1645, to innerPointAt(row) for rows 0 to 16, bounding
        // the 16 row-1 cells that ButtonBuilder places between the same vertices.
        for (int row = 0; row < 17; row++) {
            PointF point = outerPointAt(row);
            PointF point2 = innerPointAt(row);
            gridPath.moveTo(point.x, point.y);
            gridPath.lineTo(point2.x, point2.y);
        }
    }

    // Adds a boundary line from the start point to the row's first outer point and returns the
    // outer point at (col, nextRow)
    private PointF linkPoint(int row, PointF startPoint, int col, int nextRow) {
        addBoundary(startPoint, outerPointAt(row));
        // The returned point becomes the next call's startPoint, which is what lets the
        // constructor nest these calls.
        return outerPoint(col, nextRow);
    }

    // Adds an edge line from the start point to the inner point at (col, row) and returns the
    // first inner point of nextRow
    private PointF mapPoint(int col, int row, PointF startPoint, int nextRow) {
        addEdge(startPoint, innerPoint(col, row));
        return innerPointAt(nextRow);
    }

    public final void addEdge(PointF startPoint, PointF endPoint) {
        edgePath.moveTo(startPoint.x, startPoint.y);
        edgePath.lineTo(endPoint.x, endPoint.y);
    }

    public final void addBoundary(PointF startPoint, PointF endPoint) {
        boundaryPath.moveTo(startPoint.x, startPoint.y);
        boundaryPath.lineTo(endPoint.x, endPoint.y);
    }

    // Returns the inverse-index'ed point from the inner set of vertices
    public final PointF innerPoint(int col, int row) {
        // col is mirrored: col 0 reads innerPoints[row][15], the vertex column the connectors use,
        // and col 15 reads index 0.
        return innerPoints[row][rowCount - 1 - col];
    }

    // Returns the inverse-index'ed point from the inner set of vertices
    public final PointF innerPointAt(int row) {
        return innerPoint(0, row);
    }

    // Returns the inverse-index'ed point from the outer set of vertices
    public final PointF outerPointAt(int row) {
        return outerPoint(0, row);
    }

    // Returns the inverse-index'ed point from the outer set of vertices
    public final PointF outerPoint(int col, int row) {
        // col 0 reads outerPoints[row][16], on x 1645, and col 16 reads index 0, on the origin's x
        // of 397.
        return outerPoints[row][columnCount - 1 - col];
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only strokes the prebuilt paths; nothing is recomputed per frame.
        canvas.drawPath(boundaryPath, paint);
        canvas.drawPath(edgePath, paint);
        canvas.drawPath(gridPath, paint);
    }
}
