/*
 * Centres the map on a UTM location once the layout has been measured, or shows a toast when it
 * cannot. Because it runs as a global layout listener, it runs after the layout pass, when
 * measured width and height are known. It converts the location to a map pixel and scales it, and
 * if the point lies inside the map, it centres the map there and shows the point.
 */
package app.ui;

import android.graphics.Point;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import geo.Geolocator;
import geo.UtmPoint;
import mapview.TiledMapView;

public class MapCenterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LinearLayout layout;
    public final UtmPoint location;
    public final BaseMapViewActivity activity;
    public final Toast toast;

    public MapCenterLayoutListener(BaseMapViewActivity mapViewActivity, LinearLayout linearLayout, UtmPoint utmPoint, Toast toast) {
        this.activity = mapViewActivity;
        this.layout = linearLayout;
        this.location = utmPoint;
        this.toast = toast;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        // Global layout fires on every layout pass, so the listener removes itself first to run
        // only once.
        this.layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        boolean centered = false;
        int measuredWidth = this.layout.getMeasuredWidth();
        int measuredHeight = this.layout.getMeasuredHeight();
        TiledMapView mapView2 = this.activity.mapView;
        UtmPoint utmPoint = this.location;
        Point point;
        try {
            Geolocator geolocator = mapView2.geolocator;
            // A missing converter throws IllegalStateException, which the catch below handles
            // like an invalid location.
            if (geolocator == null) {
                throw new IllegalStateException("geolocator is null");
            }
            point = geolocator.toPoint(utmPoint);
        } catch (IllegalArgumentException | IllegalStateException e) {
            reporting.ErrorReporter.getInstance().report(new IllegalArgumentException("Invalid location " + utmPoint, e));
            point = null;
        }
        if (point != null) {
            // The converted point is in unscaled map pixels; at scale 0.5, pixel (1000, 600)
            // becomes (500, 300).
            Point point2 = new Point((int) (((double) point.x) * mapView2.getScale()), (int) (((double) point.y) * mapView2.getScale()));
            if (mapView2.isInside(point2)) {
                mapView2.setCenterPoint(point2);
                centered = true;
                mapView2.showPointAt(point2, measuredWidth, measuredHeight, true);
                mapView2.tileView.refresh();
            }
        }
        // The toast covers both an invalid location and a point outside the map.
        if (!centered) {
            this.toast.show();
        }
    }
}
