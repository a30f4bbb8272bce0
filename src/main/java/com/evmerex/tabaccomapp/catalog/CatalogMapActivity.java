/*
 * Shows a tiled catalog map and keeps it in step with the product catalog and the device location.
 * onCreate starts MapLoadTask, which builds the MapView and sets its scale limits, then waits on a
 * worker thread until app.premiumUnlocked is set. Its last step adds two tile layers, maps the UTM
 * corners to pixels and swaps the view switcher to the map. onResume compares the catalog's
 * loadedAt and startedAt with lastUpdateTime to decide whether tiles are re-initialized or
 * invalidated and the badge redrawn; onLoaded only sets refreshPending while paused, leaving the
 * work to the next onResume. Location fixes move a marker and center the map once, but only after
 * mapReady is set.
 */
package com.evmerex.tabaccomapp.catalog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import billing.BadgeUpdater;
import app.billing.BillingActivity;
import app.billing.DownloadTask;
import billing.LegendPopup;
import billing.LocationCenterListener;
import billing.MapCenterListener;
import geo.UtmPoint;
import mapview.MapView;
import app.maptiles.FormatNameMapper;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import reporting.ErrorReporter;
import tracking.LocationCallback;
import tracking.LocationTracker;

import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.TabaccoSettingsActivity;

import java.util.Date;

public class CatalogMapActivity extends BillingActivity implements ProductsLoader.ProductsListener, LocationCallback {

    /**
     * onLocation ignores fixes until mapReady is set in onPostExecute; firstLocationPending is
     * cleared on the first accepted fix, so later fixes only move the marker.
     */
    public boolean mapReady = false, firstLocationPending = true;
    public ViewSwitcher viewSwitcher;
    public MapView mapView;
    /**
     * Wall-clock milliseconds of the last refresh done in onResume; zero until the first one,
     * which skips the tile re-initialize branch there.
     */
    public long lastUpdateTime;
    public MyTabaccoApplication app;
    public LocationTracker locationTracker;

    /**
     * UTM zone 32 corners of the map image: MAP_CORNER_MAX shares the origin's northing and gives
     * the east edge, MAP_CORNER_MIN shares its easting and gives the south edge; onPostExecute
     * turns them into metres per pixel.
     */
    public final static UtmPoint
            MAP_ORIGIN = new UtmPoint(513760.440625f, 5279221.5f, 32),
            MAP_CORNER_MAX = new UtmPoint(897909.390625f, 5279221.5f, 32),
            MAP_CORNER_MIN = new UtmPoint(513760.440625f, 4977610.5f, 32);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_map);
        getWindow().setBackgroundDrawable(null);

        viewSwitcher = findViewById(R.id.catalogViewSwitch);


        app = (MyTabaccoApplication)getApplication();
        locationTracker = app.getGpsSettings(this);

        // AsyncTask.execute runs onPreExecute at once on this thread, so mapView is assigned
        // before onResume and onPause dereference it.
        new MapLoadTask().execute((Void) null);
        updateBadge();

        LegendPopup legendPopup = new LegendPopup(this);
        findViewById(R.id.imageButtonLegend).setOnClickListener(new LegendClickListener(legendPopup));
    }

    /**
     * Shows the update manager's updatable count, or hides the badge when nothing is updatable;
     * INVISIBLE keeps its layout space, and a layout without the badge view makes this a no-op.
     */
    public final void updateBadge() {
        TextView badgeView = findViewById(R.id.textViewBadge);
        if(badgeView == null)
            return;

        ProductsLoader updateManager = ((MyTabaccoApplication)getApplication()).updateManager;
        if(updateManager.hasUpdatable()){
            badgeView.setText(String.valueOf(updateManager.updatableCount()));
            badgeView.setVisibility(View.VISIBLE);
        }
        else{
            badgeView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onDestroy(){
        if(LocationTracker.gpsAvailable && locationTracker != null)
            locationTracker.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onPause(){
        if(LocationTracker.gpsAvailable && locationTracker != null)
            locationTracker.removeListener(this);

        // Paired with startSensors in onResume, so sensors run only while the activity is in the
        // foreground.
        mapView.stopSensors();
        super.onPause();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    locationTracker = app.getGpsSettings(this);
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // On the first resume lastUpdateTime is 0 and this branch is skipped; afterwards, a
        // catalog loaded after the last refresh makes the tile manager re-initialize against the
        // update manager before invalidating.
        if(lastUpdateTime != 0 && productCatalog.loadedAt > lastUpdateTime){
            if(mapView != null)
                mapView.tileManager.initialize(mapView, this, app.updateManager);
            else throw new IllegalStateException("mapView is null");
            refreshPending = true;
        }

        // A catalog started after the last refresh also forces a refresh; with lastUpdateTime
        // still 0, any positive startedAt does.
        if(productCatalog.startedAt > lastUpdateTime)
            refreshPending = true;

        if(refreshPending){
            if(mapView != null)
                mapView.tileManager.invalidateAll();
            else throw new IllegalStateException("mapView is null");
            updateBadge();
            refreshPending = false;
            // Recording the time after the refresh means the next resume refreshes only for
            // catalog changes made after this point.
            lastUpdateTime = new Date().getTime();
        }

        // The tracker is fetched lazily here in case permission arrived after onCreate; the
        // registration is undone in onPause and onDestroy.
        if(LocationTracker.gpsAvailable){
            if(locationTracker == null){
                locationTracker = app.getGpsSettings(this);
            }
            locationTracker.addListener(this);
        }

        if(mapView != null)
            mapView.startSensors(this);
    }

    @Override
    public void onStart(){
        super.onStart();
        ((MyTabaccoApplication)getApplication()).updateManager.listener = this;
    }

    @Override
    public void onStop(){
        super.onStop();
        ((MyTabaccoApplication)getApplication()).updateManager.listener = null;
    }

    public void showSettings(View view){
        startActivity(new Intent(this, TabaccoSettingsActivity.class));
    }

    @Override
    public void onLoaded() {
        // While paused the refresh is deferred to onResume through refreshPending; otherwise the
        // badge is redrawn on the UI thread through runOnUiThread.
        if(isPaused){
            refreshPending = true;
            return;
        }
        runOnUiThread(new BadgeUpdater(this));
        refreshPending = false;
    }

    public void openProductInfo(Product product) {
        Intent intent = new Intent(this, ProductInfoActivity.class);
        // ProductInfoActivity reads both extras by these exact keys.
        intent.putExtra("product code", product.code);
        intent.putExtra("product is free", product.isPaid());
        startActivity(intent);
    }

    /**
     * Downloads a purchased or free product: size check, then the confirm dialog.
     */
    public void startDownload(Product product) {
        new DownloadTask(this).execute(product);
    }

    public class MapLoadTask extends AsyncTask<Void, Void, MapView> {

        @Override
        public void onPreExecute(){
            super.onPreExecute();

            // Child 0 is shown while the map loads; onPostExecute switches to child 1.
            viewSwitcher.setDisplayedChild(0);

            // scale limits derived from screen density, screen size and the map's pixel size
            CatalogMapActivity activity = CatalogMapActivity.this;
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Upper zoom limit grows with density and screen size, e.g. density 2.0 on a large
            // screen gives 2 + 1 + 1 = 4.0.
            double maxScale = displayMetrics.density + 1.0F;
            int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
                maxScale += 1.0;
            else if(screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                maxScale += 1.0;
            // Lower limit makes the 2346-pixel side of the map fill the screen's longer side, e.g.
            // 1920 / 2346 ≈ 0.818.
            double minScale = (double) Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / Math.min(2988, 2346);

            mapView = new MapView(activity, 1, minScale, maxScale, app);
            mapView.scaleFixed = false;
            mapView.reset();
            // minScale is written back after reset() only while scaleFixed is still false.
            if(!mapView.scaleFixed){
                mapView.minScale = minScale;
                Double.toString(minScale);
            }
            mapView.maxScale = maxScale;
            Double.toString(maxScale);
            mapView.setScale(mapView.currentScale);
            mapView.setBackgroundColor(Color.YELLOW);
        }

        @Override
        public MapView doInBackground(Void... params) {
            // Runs at lowest priority since it only sleeps and polls.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Polls every 100 ms; after 151 sleeps (about 15 s) i reaches 151 and the task fails;
            // an interrupted sleep is reported and polling continues.
            for(int i = 0; !app.premiumUnlocked; i++)
                if(i > 150)
                    throw new IllegalStateException("Products yet not ready");
                else try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ErrorReporter.getInstance().report(e);
                }

            // Returns the view built in onPreExecute; no view work happens here because this runs
            // off the UI thread.
            if(mapView != null)
                return mapView;
            else throw new IllegalStateException("mapView is null");
        }

        @Override
        public void onPostExecute(MapView mapView){
            super.onPostExecute(mapView);

            CatalogMapActivity activity = CatalogMapActivity.this;
            FormatNameMapper mapTiles = new FormatNameMapper("Catalogo", "Catalogo", "{0,number,##}_{1,number,##}", ".webp", 12, 10);
            FormatNameMapper miniTiles = new FormatNameMapper("CatalogoMini", "CatalogoMini", "{0,number,##}_{1,number,##}", ".webp", 12, 9);

            // Set before the layers are added, so onLocation starts converting fixes as soon as
            // the UI thread processes them.
            mapReady = true;

            // Full layer of 2988×2346 pixels in 256-pixel tiles, and a smaller 1536×1152 layer in
            // 128-pixel tiles.
            mapView.addItem(2988, 2346, 256, 256, mapTiles);
            mapView.addItem(1536, 1152, 128, 128, miniTiles);
            // The tile manager is initialized only after both layers are added.
            mapView.tileManager.initialize(mapView, activity, app.updateManager);


            // Metres per pixel: (897909.39 − 513760.44) / 2988 ≈ 128.56 across, and (4977610.5 −
            // 5279221.5) / 2346 ≈ −128.56 down, negative because northing falls as pixel rows
            // grow.
            float scaleRatioW = (float)(MAP_CORNER_MAX.easting - MAP_ORIGIN.easting) / 2988.0F;
            float scaleRatioH = (float)(MAP_CORNER_MIN.northing - MAP_ORIGIN.northing)  / 2346.0F;
            mapView.enableGeolocator(MAP_ORIGIN, null, scaleRatioW, scaleRatioH, 1660, 0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout relLayout = findViewById(R.id.catalogMapContainer);
            relLayout.addView(mapView, params);
            // Registered as a global layout listener, so it runs once the container holding the
            // map has been laid out.
            relLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MapCenterListener(activity, relLayout, 1536.0, 1280.0, true));

            mapView.setZoom(1);

            viewSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    public void onEnabled() {

    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onLocation(Location location, boolean isGps) {
        if(location == null)
            return;

        double lat = location.getLatitude(), lon = location.getLongitude();

        if(mapReady) {
            // Converts to zone 32 to match the map's corners; a null point leaves the marker where
            // it was.
            Point point = mapView.latLonToUtm(lat, lon, 32);

            if (point != null)
                mapView.markerManager.setMarkerPosition(point);

            if (firstLocationPending) {
                firstLocationPending = false;
                // Centering on the fix waits for a global layout pass of the map container, like
                // the initial centering in onPostExecute.
                View relLayout = findViewById(R.id.catalogMapContainer);
                relLayout.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new LocationCenterListener(this, relLayout, lat, lon, false));
            }
        }
    }

    public static class LegendClickListener implements View.OnClickListener {
        public final LegendPopup popup;

        public LegendClickListener(LegendPopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View view) {
            // Drops the legend below the button, raised by a third of its height, e.g. −30 px for
            // a 90 px button.
            popup.showAsDropDown(view, 0, -(view.getHeight()/3));
        }
    }
}
