package app.tasks;

import com.evmerex.tabaccomapp.R;

import app.map.ScaleBarWidget;

/**
 * Posted by ScaleBarWidget on a scale change (kind 1): picks the longest round distance whose bar
 * fits in the widget, then sets the bar width and its three labels (start, middle, end).
 */
public class ScaleUpdateTask implements Runnable {

    /** Width of a full bar in pixels (ScaleBarWidget draws fraction x 320). */
    public static final float MAX_BAR_PIXELS = 320f;

    /** Bar lengths in metres, shortest first. */
    public static final int[] DISTANCES = {50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};

    /**
     * Each middle label names half the distance at the same index of DISTANCES.
     */
    public static final int[] MIDDLE_LABELS = {
            R.string.scale_25_m, R.string.scale_50_m, R.string.scale_100_m, R.string.scale_250_m,
            R.string.scale_500_m, R.string.scale_1_km, R.string.scale_2_5_km, R.string.scale_5_km,
            R.string.scale_10_km};

    public static final int[] END_LABELS = {
            R.string.scale_50_m, R.string.scale_100_m, R.string.scale_200_m, R.string.scale_500_m,
            R.string.scale_1_km, R.string.scale_2_km, R.string.scale_5_km, R.string.scale_10_km,
            R.string.scale_20_km};

    public final ScaleBarWidget widget;
    public final int kind;

    public ScaleUpdateTask(ScaleBarWidget widget, int kind) {
        this.widget = widget;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Other kinds are ignored.
        switch (kind) {
            case 1:
                updateScaleBar();
                break;
            default:
                break;
        }
    }

    public final void updateScaleBar() {
        // Without the views there is nothing to update, and a non-positive scale would give no
        // usable metres per pixel.
        if (widget.scaleLayout == null || widget.scaleImage == null || widget.scale <= 0) {
            return;
        }
        // scaleDensity is the size of a pixel of the top zoom level in metres; at map scale s a
        // screen pixel shows scaleDensity / s metres.
        double metresPerPixel = widget.scaleDensity / widget.scale;
        // Picks the longest distance that fits. At 5 m per pixel, 2000 m needs 400 px and is too
        // wide, while 1000 m needs 200 px, so index is 4 and fraction is 0.625.
        int index = 0;
        for (int i = DISTANCES.length - 1; i >= 0; i--) {
            if (DISTANCES[i] / metresPerPixel <= MAX_BAR_PIXELS) {
                index = i;
                break;
            }
        }
        float fraction = (float) (DISTANCES[index] / metresPerPixel / MAX_BAR_PIXELS);
        // When even 50 m is wider than 320 px, index stays 0 and the bar is capped at full width.
        widget.updateBar(R.drawable.scale_bar, Math.min(fraction, 1f));
        widget.setLabels(R.string.scale_0, MIDDLE_LABELS[index], END_LABELS[index]);
    }
}
