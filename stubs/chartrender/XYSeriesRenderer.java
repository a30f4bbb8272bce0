// Stand-in for the XYSeriesRenderer of the chart library the altitude profile was written against
// (achartengine, not served): how one series is drawn.
package chartrender;

import android.graphics.Color;

public class XYSeriesRenderer {
    private float lineWidth = 1f;
    /** Line colour. */
    private final int color = Color.BLUE;

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Always blue; achartengine offers setColor.
     */
    public int getColor() {
        return color;
    }
}
