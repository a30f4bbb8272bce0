/*
 * Lays out children as rectangles given in unscaled units, converting each edge through
 * getLayoutScale, which subclasses can override. A child whose width or height is negative fills
 * that axis of the layout, and this covers WRAP_CONTENT as well as MATCH_PARENT. onMeasure and
 * onLayout read the same PositionParams, so the two must agree on scale.
 */
package app.map.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at the position and size of its PositionParams, multiplied by the layout
 * scale (1 here; ScalingLayout scales).
 */
public class PositionLayout extends ViewGroup {

    /**
     * Position and size of a child in the unscaled units of its layout. MATCH_PARENT fills the
     * layout.
     */
    public static class PositionParams extends ViewGroup.LayoutParams {
        /**
         * Left and top edges in unscaled units. They are ignored on any axis whose size is
         * negative.
         */
        public int x;
        public int y;

        public PositionParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        /**
         * Converted params keep the source's width and height, with x and y left at 0.
         */
        public PositionParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public PositionLayout(Context context) {
        super(context);
    }

    /** Factor from the children's units to this layout's pixels. */
    public double getLayoutScale() {
        return 1.0;
    }

    /**
     * Rounds to the nearest pixel. For example, 7 at scale 1.5 is 10.5, which rounds to 11.
     */
    public final int scaled(int value, double scale) {
        return (int) Math.round(value * scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        double s = getLayoutScale();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            PositionParams lp = (PositionParams) child.getLayoutParams();
            // The size is the difference of the scaled edges rather than the scaled width, so
            // children sharing an edge meet without gaps or overlap. For example, x 1 and width 1
            // at scale 1.5 gives round(3.0) - round(1.5) = 3 - 2 = 1.
            int cw = lp.width < 0 ? w : scaled(lp.x + lp.width, s) - scaled(lp.x, s);
            int ch = lp.height < 0 ? h : scaled(lp.y + lp.height, s) - scaled(lp.y, s);
            // A negative difference is clamped to 0 before being used as an exact size.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(cw, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(ch, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        double s = getLayoutScale();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            PositionParams lp = (PositionParams) child.getLayoutParams();
            // Filling axes start at 0. The right and bottom edges come from the measured size, so
            // this relies on onMeasure having run at the same scale.
            int left = lp.width < 0 ? 0 : scaled(lp.x, s);
            int top = lp.height < 0 ? 0 : scaled(lp.y, s);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new PositionParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams, so the
        // casts in onMeasure and onLayout hold.
        return p instanceof PositionParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new PositionParams(p);
    }
}
