package placemark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Drawing context of the AR overlay: the canvas of the frame being drawn, its size, and the paint
 * the labels and markers share.
 */
public class ArConfig {
    /**
     * Must be set to the frame's canvas before any paint or draw call.
     */
    public Canvas canvas;
    public int width;
    public int height;
    /**
     * Style, colour, size, stroke width and underline are shared state. They stay as the last
     * setter left them, so each drawer sets what it needs before painting.
     */
    public final Paint paint = new Paint();

    public ArConfig() {
        paint.setTextSize(16);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Filled shapes when true, outlines only when false.
     */
    public void setFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setFontSize(float size) {
        paint.setTextSize(size);
    }

    public float getTextWidth(String text) {
        return paint.measureText(text);
    }

    /** Height of the text above the baseline, positive. */
    public float getTextAsc() {
        // Paint.ascent() is negative (above the baseline), hence the sign flip.
        return -paint.ascent();
    }

    /** Depth of the text below the baseline. */
    public float getTextDesc() {
        return paint.descent();
    }

    public void drawBitmap(Bitmap bitmap, float left, float top) {
        // A null bitmap draws nothing.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, left, top, paint);
        }
    }

    public void paintRect(float x, float y, float width, float height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void paintRoundedRect(float x, float y, float width, float height, float radius) {
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, paint);
    }

    public void paintLine(float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void paintText(float x, float y, String text, boolean underline) {
        // Underline is switched off again so it does not carry over to later text on the shared
        // paint.
        paint.setUnderlineText(underline);
        canvas.drawText(text, x, y, paint);
        paint.setUnderlineText(false);
    }

    /**
     * Paints obj with its top left corner at (x, y), turned by rotation degrees (negative is
     * anticlockwise) and scaled by scale, both about the object's centre.
     */
    public void drawObject(PlacemarkStyle obj, float x, float y, float rotation, float scale) {
        // Example: a 40 x 20 object at (100, 50) turns and scales about (120, 60).
        float halfWidth = obj.getWidth() / 2;
        float halfHeight = obj.getHeight() / 2;
        // The transforms are applied to obj's points last to first: its centre moves to the
        // origin, then it is scaled, turned, and moved to the centre on screen. save/restore keeps
        // all this off later drawing.
        canvas.save();
        canvas.translate(x + halfWidth, y + halfHeight);
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        canvas.translate(-halfWidth, -halfHeight);
        obj.apply(this);
        canvas.restore();
    }
}
