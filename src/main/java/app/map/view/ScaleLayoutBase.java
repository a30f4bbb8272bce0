/*
 * Positions each child by shifting it so that its anchor lands on its map point times scale.
 * setScale triggers a new layout, so zooming moves the children while their sizes stay unchanged.
 * Subclasses can react to each final placement through onChildPlaced.
 */
package app.map.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child so that its anchor (a fraction of the child's own size) lies on a map point
 * multiplied by the layout scale. Children keep their own measured size.
 */
public class ScaleLayoutBase extends ViewGroup {

    /**
     * Map point (x, y) in unscaled pixels and the anchor of the child, e.g. 0.5, 0.5 = centred.
     */
    public static class ScaleParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public float anchorX;
        public float anchorY;

        public ScaleParams(int width, int height, int x, int y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }

        public ScaleParams(ViewGroup.LayoutParams source) {
            super(source);
            // Converted params centre the child, and with x and y left at 0 it sits on map point
            // (0, 0).
            this.anchorX = 0.5f;
            this.anchorY = 0.5f;
        }
    }

    public double scale = 1.0;

    public ScaleLayoutBase(Context context) {
        super(context);
    }

    public void setScale(double scale) {
        // requestLayout is needed because positions are only computed in onLayout, and invalidate
        // redraws the children at their new places.
        this.scale = scale;
        requestLayout();
        invalidate();
    }

    public double getScale() {
        return scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // measureChild passes this group's specs, less padding, to each child, so
                // WRAP_CONTENT children get their natural size bounded by the group.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            ScaleParams lp = (ScaleParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // For example, x 100 at scale 2 is 200. A child 40 pixels wide with anchorX 0.5 gets
            // left 200 - 20 = 180, so its middle sits on the point.
            int left = (int) Math.round(lp.x * scale - lp.anchorX * w);
            int top = (int) Math.round(lp.y * scale - lp.anchorY * h);
            child.layout(left, top, left + w, top + h);
            // Runs once for each visible child on every layout pass, after that child's bounds are
            // final.
            onChildPlaced(child, lp);
        }
    }

    /** Called after a child has been laid out. */
    public void onChildPlaced(View child, ScaleParams params) {
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The default anchor of 0.5, 0.5 matches the converting constructor.
        return new ScaleParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0.5f, 0.5f);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // As in PositionLayout, other params are converted on add, which keeps the cast in
        // onLayout valid.
        return p instanceof ScaleParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ScaleParams(p);
    }
}
