package mapview;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evmerex.tabaccomapp.MyTabaccoApplication;

import app.map.ZoomController;
import app.maptiles.BaseMapView;
import app.maptiles.CatalogMapView;
import app.ui.BaseTrackApplication;

/**
 * The interactive hiking map of the map screen. Its tiles come from the downloaded product
 * archives, with the catalog's placeholders for sheets not bought or not downloaded.
 */
@SuppressLint("ViewConstructor")
public class TabaccoMapView extends TiledMapView {

    /** Initial room for hot spots (waypoint icons). */
    public static final int HOT_SPOT_COUNT = 64;

    public TabaccoMapView(Context context, int levelStep, double minScale, double maxScale,
                          BaseTrackApplication application) {
        // true adds the location overlay and the scale bar, and lets a map click toggle following.
        super(context, levelStep, minScale, maxScale, true, application, HOT_SPOT_COUNT);
    }

    @Override
    public BaseMapView createTileView(Context context, ZoomController model, BaseTrackApplication application) {
        // This is called from the superclass constructor. The application must be a
        // MyTabaccoApplication or the cast throws.
        return new CatalogMapView(context, model, ((MyTabaccoApplication) application).updateManager);
    }
}
