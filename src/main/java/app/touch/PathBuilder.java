package app.touch;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import geo.ProjectionConfig;
import geo.UtmPoint;
import reporting.ErrorReporter;

/**
 * Accumulates projected points as x,y float pairs in coords and splits them into bounding-box
 * segments whose sides are at most tolerance.
 */
@SuppressWarnings({"JniMissingFunction", "ConstantConditions"})
public class PathBuilder {

    public final int tolerance;
    public final float offsetEasting;
    public final float originEasting;
    public final float originNorthing;
    public final float offsetX;
    public final float scale;
    public final float scaleY;
    public int pointCount = 0;
    public float[] coords;
    public ErrorReporter logger = ErrorReporter.getInstance();
    public float lastX = 0;
    public float lastY = 0;
    public int lastZone = 0;
    public final RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    public final ArrayList<TrackSegment> segments = new ArrayList<>();
    public TrackSegment currentSegment;
    public final List<List<MapWaypoint>> groups;

    public PathBuilder(ProjectionConfig projectionConfig, int scale) {
        offsetEasting = projectionConfig.offset.easting;
        originEasting = projectionConfig.origin.easting;
        originNorthing = projectionConfig.origin.northing;
        offsetX = projectionConfig.offsetX;
        this.scale = projectionConfig.scale;
        scaleY = projectionConfig.scaleY;
        groups = new ArrayList<List<MapWaypoint>>(0);
        // The scale argument becomes the segment tolerance, while this.scale comes from the
        // projection config.
        tolerance = scale;
    }

    // Starts a zero-size segment over this point. Its end index is pointCount, with start index 0.
    public void addRawPoint(float x, float y) {
        coords[pointCount++] = lastX = x;
        coords[pointCount++] = lastY = y;
        addSegment(x, y, x, y, 0, pointCount);
    }


    // Returns 3 when a new segment was opened, 2 when the current one grew, and 0 when
    // interpolation fails. The caller must ensure coords has room for every pair written,
    // including interpolated ones.
    public int addGraphicPoint(float x, float y, boolean newStroke) {
        logger.log("addGraphicPointNew: " + x + "," + y + " " + newStroke + " " + currentSegment.toString());
        int result = 3;
        if (newStroke) {
            coords[pointCount++] = x;
            coords[pointCount++] = y;
            lastX = x;
            lastY = y;
            addSegment(x, y, x, y, pointCount - 2, pointCount);
            return 3;
        }
        // A copy is used so the union test leaves currentSegment unchanged when the point does not
        // fit.
        RectF test = new TrackSegment(currentSegment);
        test.union(x, y);
        if (currentSegment.contains(x, y) || (test.width() <= tolerance && test.height() <= tolerance)) {
            coords[pointCount++] = x;
            coords[pointCount++] = y;
            // setup the bounds of the segment has to contain this point
            float left = Math.min(x, currentSegment.left);
            float right = Math.max(x, currentSegment.right);
            float top = Math.min(y, currentSegment.top);
            float bottom = Math.max(y, currentSegment.bottom);
            int endIndex = pointCount;
            currentSegment.set(left, top, right, bottom);
            currentSegment.endIndex = endIndex;
            bounds.union(x, y);
            lastX = x;
            lastY = y;
            result = 2;
            logger.log("Result: " + result);
            return result;
        }
        // The new segment spans from the previous point to this one. Its start is pointCount - 4,
        // so the previous pair is shared with the last segment.
        float minx = Math.min(x, lastX);
        float maxx = Math.max(x, lastX);
        float miny = Math.min(y, lastY);
        float maxy = Math.max(y, lastY);
        if ((maxx - minx <= tolerance) && (maxy - miny <= tolerance)) {
            // add a point
            coords[pointCount++] = x;
            coords[pointCount++] = y;
            // create a segment
            addSegment(minx, miny, maxx, maxy, pointCount - 4, pointCount);
            result = 3;
            lastX = x;
            lastY = y;
        } else {
            // we have to create a fake point
            // calculate an intermediate point that satisfy the tolerance
            float deltaXCurrent = x - lastX;
            float deltaYCurrent = y - lastY;
            // Number of tolerance-sized steps along the longer axis. For example a delta of 3000
            // with tolerance 1024 gives 2 intermediate points.
            int steps = Math.max((int) Math.abs(deltaXCurrent) / tolerance, (int) Math.abs(deltaYCurrent) / tolerance);
            result = 0;
            for (int i = 1; i <= steps; i++) {
                // Each step moves tolerance * i along the longer axis toward the target. The
                // factor is the weight given to the previous point.
                float factor = 1.0f - tolerance * i / Math.max(Math.abs(deltaXCurrent), Math.abs(deltaYCurrent));
                float intermediateX = lastX * factor + x * (1.0f - factor);
                float intermediateY = lastY * factor + y * (1.0f - factor);
                logger.log("Recurse fake point");
                // The recursion updates lastX and lastY, so each intermediate point starts from
                // the one before it.
                result = addGraphicPoint(intermediateX, intermediateY, false);
                if (result == 0)
                    break;
            }
            if (result != 0) {
                logger.log("Recurse");
                result = addGraphicPoint(x, y, false);
            }
        }
        logger.log("Result: " + result);
        return result;
    }

    public final void addSegment(float minx, float miny, float maxx, float maxy, int i, int j) {
        TrackSegment trackSegment = new TrackSegment(minx, miny, maxx, maxy, i, j);
        segments.add(trackSegment);
        currentSegment = trackSegment;
        groups.add(new ArrayList<MapWaypoint>());
        // The first segment sets the bounds; later ones widen them by their corners, as union of an
        // empty (zero width or height) rect would leave them unchanged.
        if (segments.size() == 1)
            bounds.set(minx, miny, maxx, maxy);
        else {
            bounds.union(minx, miny);
            bounds.union(maxx, maxy);
        }
    }

    // Grows coords by 65536 floats when this point and the points interpolated before it, one per
    // tolerance of the longer axis, would not fit. A change of zone forces a new segment.
    @SuppressWarnings("UnusedReturnValue")
    public int addPoint(UtmPoint utmPoint, boolean newStroke) {
        logger.log("addPoint( " + utmPoint.toString() + " , " + newStroke + ")");
        Point newPoint = new Point();
        projectPoint(utmPoint, newPoint);
        int room = 2 + 2 * (int) (Math.max(Math.abs(newPoint.x - lastX), Math.abs(newPoint.y - lastY)) / tolerance);
        if (coords == null || pointCount + room > coords.length) {
            if (coords == null)
                coords = new float[65536];
            else {
                float[] newCoord = new float[coords.length + 65536];
                System.arraycopy(coords, 0, newCoord, 0, coords.length);
                coords = newCoord;
            }
        }
        // The first point ever added returns 1 and opens the initial segment.
        if (pointCount == 0) {
            addRawPoint(newPoint.x, newPoint.y);
            lastZone = utmPoint.zone;
            return 1;
        }
        boolean split = false;
        if (lastZone != utmPoint.zone) {
            split = true;
        }
        lastZone = utmPoint.zone;
        return addGraphicPoint(newPoint.x, newPoint.y, split);
    }


    /**
     * Converte il punto UtmPoint in coordinate schermo e stocca il risultato nel parametro di output
     *
     * @param utmPoint punto da convertire
     * @param output   punto schermo (output)
     */
    public final void projectPoint(UtmPoint utmPoint, Point output) {
        // Only zones 32 and 33 are mapped. Zone 33 is shifted by offsetX and uses originEasting as
        // its easting origin. Any other zone leaves output.x unchanged.
        if (utmPoint.zone == 32) {
            output.x = (int) ((utmPoint.easting - offsetEasting) / scale);
        } else if (utmPoint.zone == 33) {
            output.x = (int) (offsetX + (utmPoint.easting - originEasting) / scale);
        }
        output.y = (int) ((utmPoint.northing - originNorthing) / scaleY);
    }
}
