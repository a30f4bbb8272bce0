/*
 * Stacks its visible children on top of one another, each measured and laid out to exactly this
 * group's own size, so sizing this group sizes every layer with it.
 */
package app.map.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A map layer: every child covers the whole layer, which itself covers the scaled map content.
 * Children draw their own content at the map scale.
 */
public class BaseMapView extends ViewGroup {

    public BaseMapView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the size the parent's spec offers for both AT_MOST and EXACTLY, and
        // falls back to the suggested minimum only for UNSPECIFIED.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Children are forced to EXACTLY the group's size, so their own width and height are
        // ignored. For example, an 800x600 group measures each child at 800x600.
        int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(cw, ch);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Child bounds are relative to this group, so every child spans (0,0)-(w,h)
                // wherever the group itself sits.
                child.layout(0, 0, w, h);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
