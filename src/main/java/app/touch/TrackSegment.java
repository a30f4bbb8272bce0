package app.touch;

import android.graphics.RectF;

/**
 * Bounding box (map pixels of the top zoom level) of a stretch of a track, and the range of the
 * shared coordinate array it covers: floats startIndex (inclusive) to endIndex (exclusive), in
 * x,y pairs.
 */
public class TrackSegment extends RectF {

    public int startIndex;
    public int endIndex;

    /**
     * Copies the box and the index range; the new segment does not share fields with source.
     */
    public TrackSegment(TrackSegment source) {
        super(source);
        this.startIndex = source.startIndex;
        this.endIndex = source.endIndex;
    }

    public TrackSegment(float left, float top, float right, float bottom, int startIndex, int endIndex) {
        super(left, top, right, bottom);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public String toString() {
        // For example, "TrackSegment(0.0, 0.0, 10.0, 5.0) [0..8]".
        return "TrackSegment(" + left + ", " + top + ", " + right + ", " + bottom + ") ["
                + startIndex + ".." + endIndex + "]";
    }
}
