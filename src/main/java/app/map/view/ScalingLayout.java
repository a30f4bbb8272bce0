package app.map.view;

import android.content.Context;
import android.view.ViewParent;

/**
 * A PositionLayout whose children's positions and sizes are multiplied by its scale and by the
 * scale of every ScalingLayout it sits in.
 */
public class ScalingLayout extends PositionLayout {

    public double scale = 1.0;

    public ScalingLayout(Context context) {
        super(context);
    }

    /**
     * Use this rather than the field, because writing scale directly triggers no layout and no
     * redraw.
     */
    public void setScale(double scale) {
        this.scale = scale;
        requestLayout();
        invalidate();
    }

    public double getScale() {
        return scale;
    }

    @Override
    public double getLayoutScale() {
        // Only an unbroken chain of ScalingLayout parents counts. Scale 2 inside a layout of scale
        // 0.5 gives 1.0.
        double s = scale;
        ViewParent parent = getParent();
        while (parent instanceof ScalingLayout) {
            s *= ((ScalingLayout) parent).scale;
            parent = parent.getParent();
        }
        return s;
    }
}
