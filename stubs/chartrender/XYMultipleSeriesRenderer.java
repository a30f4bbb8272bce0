// Stand-in for the XYMultipleSeriesRenderer of the chart library the altitude profile was written
// against (achartengine, not served): colours, texts, margins and axis ranges of an x/y chart.
// Only the settings the profile uses are kept.
package chartrender;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

    public boolean applyBackgroundColor;
    public int backgroundColor = Color.BLACK;
    /** Colour of the x axis, and of the y axis unless setAxisColor gives it its own. */
    public int axesColor = Color.LTGRAY;
    public int yAxisColor = Color.LTGRAY;
    public boolean showGrid;
    public int gridColor = Color.argb(75, 200, 200, 200);
    /** Space around the chart in pixels: top, left, bottom, right. */
    public int[] margins = {20, 30, 10, 20};
    public boolean showXLabels = true;
    public boolean showYLabels = true;
    public float axisTitleTextSize = 12f;
    public float labelsTextSize = 10f;
    public int labelsColor = Color.LTGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public int axisTitleColor = Color.LTGRAY;
    public Align xLabelsAlign = Align.CENTER;
    public NumberFormat yLabelsFormat;
    public String xTitle = "";
    public String yTitle = "";
    /** Visible range; NaN means taken from the data. */
    public double xAxisMin = Double.NaN;
    public double xAxisMax = Double.NaN;
    public double yAxisMin = Double.NaN;
    public double yAxisMax = Double.NaN;
    /** Bounds the visible range may not leave when panning / zooming: xMin, xMax, yMin, yMax. */
    public double[] panLimits;
    public double[] zoomLimits;
    /** Extra labels on the x axis: value and text. */
    public final List<Double> textLabelValues = new ArrayList<Double>();
    public final List<String> textLabels = new ArrayList<String>();

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
        yAxisColor = color;
    }

    /** Colour of the y axis of the given scale (this chart has the one scale 0). */
    public void setAxisColor(int scale, int color) {
        yAxisColor = color;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setShowXLabels(boolean show) {
        showXLabels = show;
    }

    public void setShowYLabels(boolean show) {
        showYLabels = show;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    /** Colour of the tick labels (the y labels take setYLabelsColor when given). */
    public void setLabelsColor(int color) {
        labelsColor = color;
        yLabelsColor = color;
    }

    public void setYLabelsColor(int color) {
        yLabelsColor = color;
    }

    public void setAxisTitleColor(int color) {
        axisTitleColor = color;
    }

    /** Alignment of the x labels to their tick (the scale argument is the y scale, here 0). */
    public void setXLabelsAlign(Align align, int scale) {
        xLabelsAlign = align;
    }

    public void setYLabelsFormat(NumberFormat format) {
        yLabelsFormat = format;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    /**
     * Only one y range is kept, so the scale argument is ignored; achartengine keeps a minimum and
     * maximum per scale.
     */
    public void setYAxisMin(double min, int scale) {
        yAxisMin = min;
    }

    public void setYAxisMax(double max, int scale) {
        yAxisMax = max;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    /** Adds a label with the given text at x on the x axis. */
    public void addTextLabel(double x, String text) {
        textLabelValues.add(x);
        textLabels.add(text);
    }
}
