// Stand-in for the chart view (GraphicalView) of the chart library the altitude profile was written
// against (achartengine, not served): a View that draws one chart, lets the user pan it with one
// finger and zoom it with two, within the renderer's pan and zoom limits.
package chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import charts.ChartBuilder;
import chartrender.XYMultipleSeriesRenderer;

public class GraphicalChartView extends View {
    public final ChartBuilder chart;
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private boolean dragging;

    public GraphicalChartView(Context context, ChartBuilder chart) {
        super(context);
        this.chart = chart;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
    }

    /** Draws the chart again, e.g. after its data changed; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * Panning and zooming always act here; achartengine's view first checks whether the renderer
     * enables pan and zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the visible range by a finger movement of dx, dy pixels. */
    private void pan(float dx, float dy) {
        if (chart.plotArea.width() <= 0 || chart.plotArea.height() <= 0) {
            return;
        }
        double[] range = chart.getRange();
        double shiftX = -dx * (range[1] - range[0]) / chart.plotArea.width();
        double shiftY = dy * (range[3] - range[2]) / chart.plotArea.height();
        double[] limits = chart.renderer.panLimits;
        if (limits != null) {
            shiftX = clampShift(shiftX, range[0], range[1], limits[0], limits[1]);
            shiftY = clampShift(shiftY, range[2], range[3], limits[2], limits[3]);
        }
        setRange(range[0] + shiftX, range[1] + shiftX, range[2] + shiftY, range[3] + shiftY);
    }

    /** Zooms in (factor > 1) or out around the centre of the visible range. */
    private void zoom(float factor) {
        if (factor <= 0) {
            return;
        }
        double[] range = chart.getRange();
        double cx = (range[0] + range[1]) / 2, cy = (range[2] + range[3]) / 2;
        double halfX = (range[1] - range[0]) / 2 / factor, halfY = (range[3] - range[2]) / 2 / factor;
        double[] r = {cx - halfX, cx + halfX, cy - halfY, cy + halfY};
        double[] limits = chart.renderer.zoomLimits;
        if (limits != null) {
            fit(r, 0, limits[0], limits[1]);
            fit(r, 2, limits[2], limits[3]);
        }
        setRange(r[0], r[1], r[2], r[3]);
    }

    /** The shift that keeps [min, max] + shift inside [lo, hi] (when it fits at all). */
    private static double clampShift(double shift, double min, double max, double lo, double hi) {
        if (min + shift < lo) {
            shift = Math.min(0, lo - min);
        }
        if (max + shift > hi) {
            shift = Math.max(0, hi - max);
        }
        return shift;
    }

    /** Moves and, if needed, shrinks range[i], range[i+1] into [lo, hi]. */
    private static void fit(double[] range, int i, double lo, double hi) {
        double span = Math.min(range[i + 1] - range[i], hi - lo);
        if (range[i] < lo) {
            range[i] = lo;
            range[i + 1] = lo + span;
        } else if (range[i + 1] > hi) {
            range[i + 1] = hi;
            range[i] = hi - span;
        } else {
            range[i + 1] = range[i] + span;
        }
    }

    private void setRange(double minX, double maxX, double minY, double maxY) {
        XYMultipleSeriesRenderer r = chart.renderer;
        r.xAxisMin = minX;
        r.xAxisMax = maxX;
        r.yAxisMin = minY;
        r.yAxisMax = maxY;
        invalidate();
    }
}
