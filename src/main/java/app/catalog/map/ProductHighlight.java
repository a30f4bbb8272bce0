/*
 * A translucent filled quadrilateral over one map cell, built from the corner points ButtonBuilder
 * supplies; it paints only once its product is purchased. upperLeft keeps the first corner given.
 */
package app.catalog.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import app.catalog.Product;

/** Simple view to render highlights over the map. */
@SuppressLint("ViewConstructor")
public class ProductHighlight extends View {
    /**
     * Half-transparent yellow fill shared by every highlight.
     */
    public static final Paint highlightPaint;

    static {
        Paint paint = new Paint();

        highlightPaint = new Paint();
        highlightPaint.setColor(0x7fffff00);
        highlightPaint.setStyle(Paint.Style.FILL);

        paint.setColor(0x7fff00ff);
        paint.setStyle(Paint.Style.FILL);
    }

    public final Product product;
    public final Path path;
    public final PointF upperLeft;

    public ProductHighlight(Context context, PointF[] points, Product product) {
        super(context);
        setWillNotDraw(false);
        this.product = product;

        this.path = new Path();
        path.reset();

        this.upperLeft = points[0];
        // The loop revisits points[0] as well, and filling closes the open outline back to it.
        path.moveTo(points[0].x, points[0].y);
        for (PointF point : points) {
            path.lineTo(point.x, point.y);
        }
    }

    public Product getProduct() {
        return product;
    }

    public PointF getUpperLeft() {
        return upperLeft;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // product is non-null whenever ButtonBuilder built this highlight, since it adds
        // highlights only for found products.
        if (product.purchased) {
            canvas.drawPath(path, highlightPaint);
        }
    }
}
