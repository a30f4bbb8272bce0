/*
 * Draws the catalog map's product highlights, buttons and grid lines at the current zoom, and
 * wires the buttons into the map's tap hotspots. initialize must run before anything appears: it
 * installs the shared ButtonResources, builds buttons and highlights, creates the GridOverlay and
 * registers one hotspot per button. The zoom controller reports scale changes, which onDraw
 * applies to the canvas.
 */
package app.catalog.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;

import java.util.ArrayList;
import java.util.List;

import app.catalog.ProductsLoader;
import hotspot.OverlayItem;
import app.map.view.BaseMapView;
import mapview.TiledMapView;
import app.map.ZoomController;
import app.map.ZoomListener;

public class MapOverlayView extends BaseMapView implements ZoomListener {
    public float scale = 1.0f;
    public List<ProductHighlight> highlights;
    public List<ProductButton> buttons;
    public GridOverlay gridOverlay;

    public MapOverlayView(Context context, ZoomController zoomController) {
        super(context);

        setWillNotDraw(false);
        // A fresh list iterator sits before the first element, so this view is inserted at the
        // head of the listener list.
        zoomController.listeners.listIterator().add(this);
    }

    @Override
    public void onScaleChanged(double scale) {
        // Only stores the scale; the view redraws when something invalidates it.
        setScale(scale);
    }

    @Override public void onLevelChanged(int previousLevel, int currentLevel) {}

    public void invalidateAll() {
        invalidate();
        if (this.highlights != null) {
            for (ProductHighlight highlight : this.highlights) {
                highlight.invalidate();
            }
        }
        if (this.buttons != null) {
            for (ProductButton v : this.buttons) {
                v.invalidate();
            }
        }
    }

    public void initialize(TiledMapView mapView, CatalogMapActivity host, ProductsLoader loader) {
        this.buttons = new ArrayList<>(556);

        // Must come before buildButtons, since every ProductButton constructor measures its label
        // with these resources.
        ProductButton.setDrawingResources(new ButtonResources(getResources()));
        // host becomes the buttons' Context, which the click handler later casts to
        // CatalogMapActivity.
        this.highlights = ButtonBuilder.buildButtons(host, buttons, loader);

        Context context = getContext();
        if (ButtonBuilder.defaultLayout == null) {
            ButtonBuilder.defaultLayout = ButtonBuilder.createDefaultLayout();
        }
        this.gridOverlay = new GridOverlay(context, ButtonBuilder.defaultLayout);
        
        // Hotspots are cleared first so a repeated initialize leaves no stale entries; each new
        // one carries the button's rounded rectangle and listener.
        mapView.hotSpots.items.clear();
        for (ProductButton button : buttons) {
            Rect r = button.getRectangle();
            View.OnClickListener listener = button.clickListener;
            mapView.hotSpots.items.add(new OverlayItem(r, listener));
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (highlights == null) {
            return;
        }

        // At scale 0.55 or below nothing is drawn; above it, highlights go first, buttons over
        // them and grid lines on top.
        if (this.scale > 0.55f) {
            canvas.scale(this.scale, this.scale);
            for (ProductHighlight r : this.highlights) {
                r.draw(canvas);
            }
            for (ProductButton v : this.buttons) {
                v.draw(canvas);
            }
            this.gridOverlay.draw(canvas);
        }
    }

    public void setScale(double scale) {
        this.scale = (float) scale;
    }
}
