package hotspot;

import android.graphics.Rect;
import android.view.View;

/**
 * A clickable area of the map in unscaled map pixels and the listener a click in it fires.
 */
public class OverlayItem {

    public Rect area;
    /**
     * A hit calls onClick with a null View, so this must be set on any item that has an area.
     */
    public View.OnClickListener clickListener;

    public OverlayItem(Rect area, View.OnClickListener clickListener) {
        this.area = area;
        this.clickListener = clickListener;
    }
}
