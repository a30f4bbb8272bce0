/*
 * Specializes the base map view for the catalog: building one publishes the products loader in a
 * static field shared by all labeled tiles, and decode settings come as tile templates.
 */
package app.maptiles;

import android.annotation.SuppressLint;
import android.content.Context;

import app.catalog.ProductsLoader;
import app.map.ZoomController;

@SuppressLint("ViewConstructor")
public class CatalogMapView extends BaseMapView {

	public CatalogMapView(Context context, ZoomController zoomCtl, ProductsLoader productsLoader) {
        super(context, zoomCtl);
        LabeledMapTile.catalogIndex = productsLoader;
	}

    @Override
    public DecodeOptions createSettings(Context context) {
        return new TileTemplates(context);
    }
}
