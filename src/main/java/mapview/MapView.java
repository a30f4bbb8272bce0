package mapview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import com.evmerex.tabaccomapp.MyTabaccoApplication;

import app.catalog.map.MapOverlayView;
import app.map.ZoomController;
import app.maptiles.BaseMapView;
import app.maptiles.CatalogMapView;
import app.ui.BaseTrackApplication;

/**
 * The catalog map: the catalog image with a button on every product sheet, laid over the tiles,
 * and the position marker. It does not follow the position and has no scale bar.
 */
@SuppressLint("ViewConstructor")
public class MapView extends TiledMapView {

    /** Room for the product buttons' hot spots. */
    public static final int HOT_SPOT_COUNT = 556;

    /** The product buttons, their highlights and the grid. */
    public final MapOverlayView tileManager;

    public MapView(Context context, int levelStep, double minScale, double maxScale,
                   MyTabaccoApplication application) {
        // false leaves out the location overlay and the scale bar, and clicks that miss every hot
        // spot reach no map listener.
        super(context, levelStep, minScale, maxScale, false, application, HOT_SPOT_COUNT);
        // Built after super() so it can share the zoom model the tile view already uses.
        tileManager = new MapOverlayView(context, mapModel);
        // right above the tiles, below the marker and callout layers
        addView(tileManager, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public BaseMapView createTileView(Context context, ZoomController model, BaseTrackApplication application) {
        // This runs from the superclass constructor, before tileManager is set, so it must not use
        // it. Any application that is not a MyTabaccoApplication throws ClassCastException.
        return new CatalogMapView(context, model, ((MyTabaccoApplication) application).updateManager);
    }
}
