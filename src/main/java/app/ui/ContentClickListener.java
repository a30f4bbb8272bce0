/*
 * Handles two unrelated clicks chosen by kind, casting target and extra in onClick to the types
 * each branch needs. Kind 0 opens another catalog from the splash activity, but only when the
 * application's premiumUnlocked flag is set, and it logs a view_item_list event first. Any other
 * kind shows the callout for a tapped map waypoint by placing the shared marker on that waypoint.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.SplashActivity;

import app.marker.CalloutLayout;
import app.marker.WaypointMarker;
import app.touch.TouchHandler;
import app.touch.WayPointOverlay;
import app.touch.MapWaypoint;

public final class ContentClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ContentClickListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SplashActivity splashActivity = (SplashActivity) this.target;
                Intent intent = (Intent) this.extra;
                // Without premium the tap is ignored: nothing is logged and no screen opens.
                if (((MyTabaccoApplication) splashActivity.getApplication()).premiumUnlocked) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(splashActivity);
                    Bundle bundle = new Bundle();
                    bundle.putString("item_list_name", "Catalogo Speciali");
                    firebaseAnalytics.logEvent("view_item_list", bundle);
                    splashActivity.startActivity(intent);
                    return;
                }
                return;
            default:
                WayPointOverlay wayPointOverlay = (WayPointOverlay) this.target;
                MapWaypoint waypoint2 = (MapWaypoint) this.extra;
                int zoomLevel = waypoint2.zoomLevel;
                // The callout appears only at zoom levels 17 through 22; a waypoint at zoom 16 or
                // 23, for example, leaves the map unchanged.
                if (zoomLevel > 16 && zoomLevel < 23) {
                    TouchHandler touchHandler = wayPointOverlay.touchHandler;
                    // The overlay's touch handler must be a CalloutLayout here, otherwise the cast
                    // throws.
                    CalloutLayout calloutLayout = (CalloutLayout) touchHandler;
                    // The callout is anchored at the waypoint's map pixel, where its icon stands.
                    Point point = new Point(waypoint2.x, waypoint2.y);
                    ((WaypointMarker) calloutLayout.activeMarker).setWaypoint(waypoint2);
                    calloutLayout.setMarkerPosition(point);
                    calloutLayout.clearPending = true;
                    return;
                }
                return;
        }
    }
}
