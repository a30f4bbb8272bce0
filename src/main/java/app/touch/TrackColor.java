package app.touch;

import android.graphics.Paint;

/**
 * The paint a track is drawn with: its colour as a round-jointed line of the given width.
 */
public class TrackColor {

    public final int color;
    public final Paint paint;

    public TrackColor(int color, int strokeSize) {
        this.color = color;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeSize);
        // Round joins and caps let consecutive points meet without notches at corners.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
}
