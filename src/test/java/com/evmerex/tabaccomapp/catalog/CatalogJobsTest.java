/*
 * Robolectric tests of the map catalog: loading the product list at start-up, the sheet grid map
 * with position and legend, the product info screen with preview, price, purchase and free
 * download, and the special maps list with its excerpts. Products are mutable objects held in
 * app.updateManager; tests change their purchase and download flags or remove them, then reload or
 * re-open screens to see the effect. Each step waits on a labelled condition, such as mapReady, a
 * price text or a download task being cleared, before asserting.
 */
package com.evmerex.tabaccomapp.catalog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.billing.BillingActivity;
import app.catalog.Product;
import app.catalog.map.ProductButton;
import app.maptiles.LabeledMapTile;
import app.maptiles.MapTile;
import app.maptiles.TabaccoNameMapper;
import app.maptiles.TileTemplates;
import app.ui.ProductDownloadDialog;
import app.ui.ProductDownloadConfirmDialog;
import preferences.PreferenceStore;

import static com.evmerex.tabaccomapp.MapEngineTest.pixel;
import static com.evmerex.tabaccomapp.MapEngineTest.shownTile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogJobsTest extends CatalogTestBase {

    private CatalogMapActivity openCatalogMap() throws InterruptedException {
        CatalogMapActivity map = Robolectric.buildActivity(CatalogMapActivity.class).setup().get();
        // Returns only once mapReady is set, so tests can read the grid buttons and views.
        waitFor("catalog map", () -> map.mapReady);
        return map;
    }

    private ProductInfoActivity openInfo(String code, boolean free) throws InterruptedException {
        Intent intent = new Intent(app, ProductInfoActivity.class)
                .putExtra("product code", code).putExtra("product is free", free);
        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        // Returns only once setupDone is set on the info screen.
        waitFor("billing set-up", () -> info.setupDone);
        return info;
    }

    /** The start-up load fills the catalog; a downloaded sheet with a newer version shows on the updates badge. */
    @Test
    public void catalogLoadAtStartFeedsTheUpdatesBadge() throws Exception {
        awaitCatalog();
        // Fourteen products after the start-up load, with a local copy of the list in the files
        // directory.
        assertEquals(14, app.updateManager.products.size());
        assertTrue(product("RQ001A").isPaid());
        assertTrue(new File(app.getFilesDir(), "ProductsAndroid.xml").isFile());
        // Before any product is marked downloaded the updatable count is 0.
        assertEquals(0, app.updateManager.updatableCount());
        Product sheet = product("RQW07H");
        // Marks RQW07H purchased and downloaded at version 1; after the reload the badge reads 1,
        // so the loaded list holds a newer version of it.
        sheet.setPurchased(true, 1);
        sheet.setDownloaded(true, 1);

        assertTrue(app.updateManager.loadProducts());
        TextView badge = openCatalogMap().findViewById(R.id.textViewBadge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertBadgeAboveItsButton(badge);
    }

    /** The catalog map shows the sheet grid, puts the own position on it and opens the legend. */
    @Test
    public void catalogMapShowsGridOwnPositionAndLegend() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        awaitCatalog();
        CatalogMapActivity map = openCatalogMap();
        // The switcher shows its second child, and the map view sits first in the container.
        assertEquals(1, map.viewSwitcher.getDisplayedChild());
        assertSame(map.mapView, ((ViewGroup) map.findViewById(R.id.catalogMapContainer)).getChildAt(0));
        assertEquals(556, map.mapView.tileManager.buttons.size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(11.35);
        fix.setTime(System.currentTimeMillis());
        // A fix sent after the map is open; the marker must sit on the same point converted with
        // zone 32.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("own position", () -> !map.firstLocationPending);
        assertEquals(map.mapView.latLonToUtm(46.5, 11.35, 32), map.mapView.markerManager.lastPosition);

        map.findViewById(R.id.imageButtonLegend).performClick();
        PopupWindow legend = shadowOf(app).getLatestPopupWindow();
        assertNotNull(legend);
        assertTrue(legend.isShowing());
    }

    /** Tapping a sheet on sale opens its info, which shows the preview from the server and the Play price and title. */
    @Test
    public void tapOnSheetOpensInfoWithPreviewAndPrice() throws Exception {
        awaitCatalog();
        CatalogMapActivity map = openCatalogMap();
        // Clicks every button whose product is RQE02G; buttons without a product are skipped.
        for (ProductButton button : map.mapView.tileManager.buttons)
            if (button.product != null && button.product.code.equals("RQE02G"))
                button.performClick();
        // The click only starts the info screen; the test builds it from that very intent so it
        // gets the same extras.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("RQE02G", next.getStringExtra("product code"));
        assertFalse(next.getBooleanExtra("product is free", true));

        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, next).setup().get();
        waitFor("price", () -> BillingClient.OFFERED_PRICE.equals(info.buyButton.getText().toString()));
        // The title reads rqe02g in lower case, unlike the RQ001A title of the free sheet.
        assertEquals("rqe02g", ((TextView) info.findViewById(R.id.textViewProductTitle)).getText().toString());
        waitFor("preview", () -> info.previewLoader != null);
        assertNotNull(info.previewImage.getDrawable());
    }

    /** Buying a sheet goes through login and the Play flow, which ends unpurchased here; nothing is granted. */
    @Test
    public void buySheetEndsUnpurchased() throws Exception {
        awaitCatalog();
        logIn("hiker", "alps2024");
        ProductInfoActivity info = openInfo("RQE02G", false);
        waitFor("price", () -> BillingClient.OFFERED_PRICE.equals(info.buyButton.getText().toString()));
        // Counters taken before the click: the billing request code and the user's saved
        // purchases.
        int flows = BillingActivity.requestCode, saved = purchasesSaved("hiker");

        info.buyButton.performClick();
        // A rising request code shows the purchase flow was started; idling then runs its result.
        waitFor("purchase flow", () -> BillingActivity.requestCode > flows);
        shadowOf(Looper.getMainLooper()).idle();
        // The flow ends without a purchase: no flag, an empty Purchased preference and no new
        // saved purchase.
        assertFalse(product("RQE02G").purchased);
        PreferenceStore prefs = new PreferenceStore(app, app.getSharedPreferences("RQE02G", Context.MODE_PRIVATE));
        assertEquals("", prefs.getString("Purchased", ""));
        assertEquals(saved, purchasesSaved("hiker"));
    }

    /** A free sheet, once confirmed, is downloaded from the server and its tiles unpacked under Tabacco/; the progress dialog closes. */
    @Test
    public void freeSheetDownloadsAndUnpacksTiles() throws Exception {
        awaitCatalog();
        ProductInfoActivity info = openInfo("RQ001A", true);
        assertEquals("RQ001A", ((TextView) info.findViewById(R.id.textViewProductTitle)).getText().toString());
        assertEquals(app.getString(R.string.label_free), info.buyButton.getText().toString());

        // The free sheet's button asks for confirmation before downloading.
        info.buyButton.performClick();
        waitFor("download confirmation", () -> ShadowDialog.getLatestDialog() instanceof ProductDownloadConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Product sheet = product("RQ001A");
        // Done when the product is flagged downloaded and the task field is cleared.
        waitFor("download", () -> sheet.downloaded && info.downloadTask == null);

        // The unpacked tile must match the server copy byte for byte.
        File tile = new File(info.getExternalFilesDir(null), "Tabacco/W01A/W01A_01_01.jpg");
        assertArrayEquals(Files.readAllBytes(new File(serverData(), "tiles/RQ001A/W01A/W01A_01_01.jpg").toPath()),
                Files.readAllBytes(tile.toPath()));
        assertTrue(new File(info.getExternalFilesDir(null), "Tabacco/C00A/C00A_02_02.jpg").isFile());
        assertEquals(1, sheet.versionDownloaded);
        // The info screen finishes, and the progress dialog is the latest dialog and no longer
        // showing.
        assertTrue(info.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProductDownloadDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The special maps list shows the six special products with their names and the Play price. */
    @Test
    public void specialMapsListShowsSpecialProducts() throws Exception {
        awaitCatalog();
        createPicassoProvider();
        CatalogSpecialMapsActivity specials = Robolectric.buildActivity(CatalogSpecialMapsActivity.class).setup().get();
        ListView list = specials.findViewById(R.id.listViewSpecialProducts);
        // Six special products; row 0 has the offered price and row 3 is a free download.
        assertEquals(6, list.getAdapter().getCount());
        waitFor("price", () -> BillingClient.OFFERED_PRICE.equals(specials.adapter.priceText));

        View dolomites = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.dolomiti), text(dolomites, R.id.textViewSpecialProductListRowName));
        assertEquals(BillingClient.OFFERED_PRICE, text(dolomites, R.id.textViewSpecialProductListRowPrice));
        View cortina = list.getAdapter().getView(3, null, list);
        assertEquals(app.getString(R.string.cortina), text(cortina, R.id.textViewSpecialProductListRowName));
        assertEquals(app.getString(R.string.free_download), text(cortina, R.id.textViewSpecialProductListRowPrice));
    }

    /** A catalog reload that ends on a worker thread refills the special maps list on the UI thread, or on resume when paused. */
    @Test
    public void specialMapsListRefilledOnTheUiThread() throws Exception {
        awaitCatalog();
        createPicassoProvider();
        ActivityController<CatalogSpecialMapsActivity> specials = Robolectric.buildActivity(CatalogSpecialMapsActivity.class).setup();
        ListView list = specials.get().findViewById(R.id.listViewSpecialProducts);
        // Paused, then FRE13G is removed and onLoaded runs on another thread, joined before the
        // check.
        specials.pause();
        app.updateManager.products.remove(product("FRE13G"));
        Thread loader = new Thread(specials.get()::onLoaded);
        loader.start();
        loader.join();
        // While paused the adapter keeps 6 rows; resume refills it to 5.
        assertEquals(6, list.getAdapter().getCount());
        specials.resume();
        assertEquals(5, list.getAdapter().getCount());

        // Resumed now: the refill from a worker thread is posted, so the count drops to 4 only
        // once the main looper runs.
        app.updateManager.products.remove(product("FRW10N"));
        loader = new Thread(specials.get()::onLoaded);
        loader.start();
        loader.join();
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    /** Each free excerpt, downloaded from the special maps list, opens on its area, drawn from its tiles on disk; the rest of its sheet shows the sheet's label. */
    @Test
    public void freeExcerptsDownloadAndShowTheirTiles() throws Exception {
        awaitCatalog();
        createPicassoProvider();
        CatalogSpecialMapsActivity specials = Robolectric.buildActivity(CatalogSpecialMapsActivity.class).setup().get();
        ListView list = specials.findViewById(R.id.listViewSpecialProducts);
        // list position, excerpt tile at its coordinates (row, column), a tile of its sheet outside it
        int[][] excerpts = {{3, 82, 215, 85, 215}, {4, 157, 67, 154, 67}, {5, 88, 326, 88, 324}};
        for (int[] e : excerpts) {
            Product excerpt = (Product) list.getAdapter().getItem(e[0]);
            // Two clicks come before the confirmation dialog is awaited; a third, after the
            // download, starts the map screen.
            list.performItemClick(null, e[0], e[0]);
            list.performItemClick(null, e[0], e[0]);
            waitFor("download confirmation", () -> ShadowDialog.getLatestDialog() instanceof ProductDownloadConfirmDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(excerpt.code, () -> excerpt.downloaded && specials.downloadTask == null);
            list.performItemClick(null, e[0], e[0]);

            LabeledMapTile.externalPath = null;
            MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class,
                    shadowOf(specials).getNextStartedActivity()).setup().get();
            waitFor("map", () -> map.mapReady);
            // getTileName takes the column first: (215, 82) for the first excerpt.
            File file = new File(app.getExternalFilesDir(null), new TabaccoNameMapper().getTileName(e[2], e[1]));
            // Pixel (5, 5) of the tile file on disk must match the tile shown at the excerpt's
            // cell; the product code names the failing excerpt.
            assertEquals(excerpt.code, BitmapFactory.decodeFile(file.getPath()).getPixel(5, 5), pixel(shownTile(map.mapView, e[1], e[2])));
            // Scroll offsets are column and row times 400: for the first excerpt 215 × 400 = 86000
            // and 85 × 400 = 34000.
            map.mapView.scrollTo(e[4] * 400, e[3] * 400);
            // Outside the excerpt the shown tile must carry the availableBitmap of the decode
            // template.
            assertEquals(((TileTemplates) MapTile.decodeOptions).availableBitmap.getPixel(5, 5), pixel(shownTile(map.mapView, e[3], e[4])));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
