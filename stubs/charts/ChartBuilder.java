// Stand-in for the smoothed line chart (CubicLineChart) of the chart library the altitude profile
// was written against (achartengine, not served). It draws the dataset with the renderer's
// settings on a Canvas: background, axes, optional grid, tick labels, text labels, axis titles
// and each series as a smoothed line.
package charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;

import chartmodel.XYMultipleSeriesDataset;
import chartmodel.XYSeries;
import chartrender.XYMultipleSeriesRenderer;
import chartrender.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

public class ChartBuilder {
    public final XYMultipleSeriesDataset dataset;
    public final XYMultipleSeriesRenderer renderer;
    /** 0 draws straight segments; larger values round the line more. */
    public final float smoothness;
    /** Where the last draw put the plot area, in view pixels. */
    public final RectF plotArea = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartBuilder(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.smoothness = smoothness;
    }

    /**
     * The visible range {xMin, xMax, yMin, yMax}: the renderer's values where set, the data's
     * otherwise; an empty range is widened so it can be drawn.
     */
    public double[] getRange() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        double[] range = {
                Double.isNaN(renderer.xAxisMin) ? minX : renderer.xAxisMin,
                Double.isNaN(renderer.xAxisMax) ? maxX : renderer.xAxisMax,
                Double.isNaN(renderer.yAxisMin) ? minY : renderer.yAxisMin,
                Double.isNaN(renderer.yAxisMax) ? maxY : renderer.yAxisMax};
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }

    public void draw(Canvas canvas, int left, int top, int width, int height) {
        final XYMultipleSeriesRenderer r = renderer;
        final double[] range = getRange();
        final double minX = range[0], maxX = range[1], minY = range[2], maxY = range[3];

        if (r.applyBackgroundColor) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.backgroundColor);
            canvas.drawRect(left, top, left + width, top + height, paint);
        }

        // tick values and their texts
        final double xStep = niceStep(maxX - minX);
        final double yStep = niceStep(maxY - minY);
        final List<Double> xTicks = ticks(minX, maxX, xStep);
        final List<Double> yTicks = ticks(minY, maxY, yStep);
        final List<String> yTexts = new ArrayList<String>();
        paint.setTextSize(r.labelsTextSize);
        float yLabelWidth = 0;
        for (double y : yTicks) {
            String text = r.yLabelsFormat != null ? r.yLabelsFormat.format(y) : label(y, yStep);
            yTexts.add(text);
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(text));
        }
        float lastXLabelWidth = 0;
        for (double x : xTicks) {
            lastXLabelWidth = paint.measureText(label(x, xStep));
        }
        for (String text : r.textLabels) {
            lastXLabelWidth = Math.max(lastXLabelWidth, paint.measureText(text));
        }

        // plot area: margins plus room for labels and titles
        final int[] m = r.margins;
        final boolean hasXTitle = r.xTitle != null && r.xTitle.length() > 0;
        final boolean hasYTitle = r.yTitle != null && r.yTitle.length() > 0;
        float leftSpace = m[1] + (r.showYLabels ? yLabelWidth + r.labelsTextSize / 2 : 0)
                + (hasYTitle ? r.axisTitleTextSize * 1.4f : 0);
        float bottomSpace = m[2] + (r.showXLabels || !r.textLabels.isEmpty() ? r.labelsTextSize * 1.5f : 0)
                + (hasXTitle ? r.axisTitleTextSize * 1.5f : 0);
        float topSpace = m[0] + r.labelsTextSize / 2;
        float rightSpace = m[3] + (r.xLabelsAlign == Align.LEFT ? lastXLabelWidth
                : r.xLabelsAlign == Align.CENTER ? lastXLabelWidth / 2 : 0);
        plotArea.set(left + leftSpace, top + topSpace, left + width - rightSpace, top + height - bottomSpace);
        if (plotArea.width() <= 1 || plotArea.height() <= 1) {
            return;
        }
        final double xScale = plotArea.width() / (maxX - minX);
        final double yScale = plotArea.height() / (maxY - minY);

        // grid
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        if (r.showGrid) {
            paint.setColor(r.gridColor);
            for (double x : xTicks) {
                float px = (float) (plotArea.left + (x - minX) * xScale);
                canvas.drawLine(px, plotArea.top, px, plotArea.bottom, paint);
            }
            for (double y : yTicks) {
                float py = (float) (plotArea.bottom - (y - minY) * yScale);
                canvas.drawLine(plotArea.left, py, plotArea.right, py, paint);
            }
        }

        // series, clipped to the plot area
        canvas.save();
        canvas.clipRect(plotArea);
        for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = r.getSeriesRendererAt(s);
            int n = series.getItemCount();
            if (n == 0) {
                continue;
            }
            float[] px = new float[n];
            float[] py = new float[n];
            for (int i = 0; i < n; i++) {
                px[i] = (float) (plotArea.left + (series.getX(i) - minX) * xScale);
                py[i] = (float) (plotArea.bottom - (series.getY(i) - minY) * yScale);
            }
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (n == 1) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(px[0], py[0], Math.max(2f, sr.getLineWidth()), paint);
                continue;
            }
            canvas.drawPath(smoothPath(px, py), paint);
        }
        canvas.restore();

        // axes
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(r.axesColor);
        canvas.drawLine(plotArea.left, plotArea.bottom, plotArea.right, plotArea.bottom, paint);
        paint.setColor(r.yAxisColor);
        canvas.drawLine(plotArea.left, plotArea.top, plotArea.left, plotArea.bottom, paint);

        // tick labels
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r.labelsTextSize);
        final float xLabelBaseline = plotArea.bottom + r.labelsTextSize * 1.2f;
        final float tick = r.labelsTextSize / 3;
        final List<float[]> textLabelSpans = new ArrayList<float[]>();
        paint.setTextAlign(r.xLabelsAlign);
        for (int i = 0; i < r.textLabels.size(); i++) {
            double x = r.textLabelValues.get(i);
            if (x < minX || x > maxX) {
                continue;
            }
            float pxl = (float) (plotArea.left + (x - minX) * xScale);
            String text = r.textLabels.get(i);
            textLabelSpans.add(span(pxl, paint.measureText(text), r.xLabelsAlign));
            paint.setColor(r.axesColor);
            canvas.drawLine(pxl, plotArea.bottom, pxl, plotArea.bottom + tick, paint);
            paint.setColor(r.labelsColor);
            canvas.drawText(text, pxl, xLabelBaseline, paint);
        }
        if (r.showXLabels) {
            for (double x : xTicks) {
                float pxl = (float) (plotArea.left + (x - minX) * xScale);
                String text = label(x, xStep);
                float[] sp = span(pxl, paint.measureText(text), r.xLabelsAlign);
                boolean overlaps = false;
                for (float[] other : textLabelSpans) {
                    if (sp[0] < other[1] + tick && other[0] < sp[1] + tick) {
                        overlaps = true;
                        break;
                    }
                }
                paint.setColor(r.axesColor);
                canvas.drawLine(pxl, plotArea.bottom, pxl, plotArea.bottom + tick, paint);
                if (!overlaps) {
                    paint.setColor(r.labelsColor);
                    canvas.drawText(text, pxl, xLabelBaseline, paint);
                }
            }
        }
        if (r.showYLabels) {
            paint.setTextAlign(Align.RIGHT);
            for (int i = 0; i < yTicks.size(); i++) {
                float pyl = (float) (plotArea.bottom - (yTicks.get(i) - minY) * yScale);
                paint.setColor(r.yAxisColor);
                canvas.drawLine(plotArea.left - tick, pyl, plotArea.left, pyl, paint);
                paint.setColor(r.yLabelsColor);
                canvas.drawText(yTexts.get(i), plotArea.left - r.labelsTextSize / 2,
                        pyl + r.labelsTextSize / 3, paint);
            }
        }

        // axis titles
        paint.setTextSize(r.axisTitleTextSize);
        paint.setColor(r.axisTitleColor);
        paint.setTextAlign(Align.CENTER);
        if (hasXTitle) {
            canvas.drawText(r.xTitle, plotArea.centerX(), top + height - m[2] - r.axisTitleTextSize * 0.3f, paint);
        }
        if (hasYTitle) {
            float tx = left + m[1] + r.axisTitleTextSize;
            canvas.save();
            canvas.rotate(-90, tx, plotArea.centerY());
            canvas.drawText(r.yTitle, tx, plotArea.centerY(), paint);
            canvas.restore();
        }
    }

    /** Line through all points; with smoothness > 0 each segment is a cubic curve. */
    private Path smoothPath(float[] px, float[] py) {
        Path path = new Path();
        int n = px.length;
        path.moveTo(px[0], py[0]);
        if (smoothness <= 0) {
            for (int i = 1; i < n; i++) {
                path.lineTo(px[i], py[i]);
            }
            return path;
        }
        // Each control point lies half the smoothness times the chord between the neighbouring
        // points away from its segment end; at the ends, the point itself stands in for the
        // missing neighbour. achartengine's CubicLineChart derives its control points from a first
        // and a second multiplier instead (smoothness and one minus it), so the same smoothness
        // value gives a different curve in this stub.
        float k = smoothness / 2;
        for (int i = 0; i < n - 1; i++) {
            int prev = Math.max(i - 1, 0);
            int next = Math.min(i + 2, n - 1);
            float c1x = px[i] + (px[i + 1] - px[prev]) * k;
            float c1y = py[i] + (py[i + 1] - py[prev]) * k;
            float c2x = px[i + 1] - (px[next] - px[i]) * k;
            float c2y = py[i + 1] - (py[next] - py[i]) * k;
            path.cubicTo(c1x, c1y, c2x, c2y, px[i + 1], py[i + 1]);
        }
        return path;
    }

    /** Horizontal extent of a text of the given width drawn at x with the given alignment. */
    private static float[] span(float x, float textWidth, Align align) {
        if (align == Align.LEFT) {
            return new float[] {x, x + textWidth};
        } else if (align == Align.RIGHT) {
            return new float[] {x - textWidth, x};
        }
        return new float[] {x - textWidth / 2, x + textWidth / 2};
    }

    /** A round step (1, 2 or 5 times a power of ten) giving about five ticks over span. */
    private static double niceStep(double span) {
        double raw = span / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double nice;
        if (residual < 1.5) {
            nice = 1;
        } else if (residual < 3.5) {
            nice = 2;
        } else if (residual < 7.5) {
            nice = 5;
        } else {
            nice = 10;
        }
        return nice * magnitude;
    }

    private static List<Double> ticks(double min, double max, double step) {
        List<Double> ticks = new ArrayList<Double>();
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-9 && i < 1000; i++) {
            ticks.add(first + i * step);
        }
        return ticks;
    }

    /** The tick value with as many decimals as the step needs, e.g. 2.5 or 1200. */
    private static String label(double value, double step) {
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
        if (Math.abs(value) < step * 1e-9) {
            value = 0;
        }
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }
}
