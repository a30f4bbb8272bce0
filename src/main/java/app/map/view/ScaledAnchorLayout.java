package app.map.view;

import android.content.Context;
import android.view.View;

/**
 * A ScaleLayoutBase whose children are drawn at their own size multiplied by scaleX / scaleY
 * (0.5 = half size), shrunk around their anchor so the anchor stays on the map point.
 */
public class ScaledAnchorLayout extends ScaleLayoutBase {

    /** Size factors for the children. */
    public float scaleX = 1f;
    public float scaleY = 1f;

    public ScaledAnchorLayout(Context context) {
        super(context);
    }

    /**
     * Runs after the child is laid out, so getWidth and getHeight already give its real size for
     * the pivot.
     */
    @Override
    public void onChildPlaced(View child, ScaleParams params) {
        // View scaling keeps the pivot fixed. Anchor 0.5, 1.0 on a 40 x 60 child pins its bottom
        // centre at 20, 60.
        child.setPivotX(params.anchorX * child.getWidth());
        child.setPivotY(params.anchorY * child.getHeight());
        child.setScaleX(scaleX);
        child.setScaleY(scaleY);
    }
}
