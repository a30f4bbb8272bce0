/*
 * Checks how the catalog map turns grid cells into product codes and into tappable buttons and
 * highlights. cell() builds a GridPosition from row, column and kind, so formatProductCode can be
 * tested without a catalog. The map tests wait for the catalog, build CatalogMapActivity and wait
 * for mapReady before reading tileManager's buttons and highlights, which are filled only once the
 * map is set up. The tap test then walks one sheet through three states, bought, downloading and
 * downloaded, and reads what each click starts.
 */
package app.catalog.map;

import android.content.Intent;
import android.graphics.PointF;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;
import com.evmerex.tabaccomapp.catalog.CatalogTestBase;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.catalog.Product;
import app.catalog.ProductsLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogGridTest extends CatalogTestBase {

    private static GridPosition cell(int row, int column, int kind) {
        GridPosition position = new GridPosition();
        position.row = row;
        position.column = column;
        position.kind = kind;
        return position;
    }

    /** Edge (0), inner (33) and outer (32) cells give RQ0/RQE/RQW codes with the column letter; other kinds none. */
    @Test
    public void productCodeOfEachGridKind() {
        // Edge cells write the row with three digits (1 becomes 001) and the others with two. The
        // column picks the letter: 2 gives A, 9 gives H, 15 gives N and 1 gives Z.
        assertEquals("RQ001A", ProductsLoader.formatProductCode(cell(1, 2, 0)));
        assertEquals("RQE08H", ProductsLoader.formatProductCode(cell(8, 9, 33)));
        assertEquals("RQW10N", ProductsLoader.formatProductCode(cell(10, 15, 32)));
        assertEquals("RQW16Z", ProductsLoader.formatProductCode(cell(16, 1, 32)));
        // Kind 5 is none of 0, 32 and 33, so no code is produced.
        assertEquals("", ProductsLoader.formatProductCode(cell(1, 2, 5)));
    }

    /** Every sheet of the grid gets one button labelled with its code; only sheets on sale or free are highlighted, at their cell. */
    @Test
    public void buttonsAndHighlightsFollowTheCatalog() throws Exception {
        awaitCatalog();
        CatalogMapActivity map = Robolectric.buildActivity(CatalogMapActivity.class).setup().get();
        waitFor("catalog map", () -> map.mapReady);
        List<ProductButton> buttons = map.mapView.tileManager.buttons;
        List<ProductHighlight> highlights = map.mapView.tileManager.highlights;

        Map<String, ProductButton> byCode = new HashMap<>();
        for (ProductButton button : buttons)
            if (button.product != null)
                assertNull(button.product.code, byCode.put(button.product.code, button));
        for (String code : new String[] {"RQ001A", "RQE08H", "RQE02G", "RQE13G", "RQW10N", "RQW07H", "RQE03D", "RQW16B"})
            assertEquals(code.substring(2), byCode.get(code).label);
        // Exactly the eight listed products have buttons.
        assertEquals(8, byCode.size());

        // One fewer highlight than buttons: seven of the eight sheets are on sale or free.
        assertEquals(7, highlights.size());
        for (ProductHighlight highlight : highlights) {
            assertTrue(highlight.product.isAvailable() || highlight.product.isPaid());
            ProductButton button = byCode.get(highlight.product.code);
            PointF corner = highlight.upperLeft;
            // Each highlight's upper-left corner must lie within 78 px of its button's centre,
            // which ties it to that sheet's cell.
            assertTrue(highlight.product.code, Math.hypot(button.bounds.centerX() - corner.x, button.bounds.centerY() - corner.y) < 78);
        }
    }

    /** A tap opens the info until the sheet is bought, then downloads it, then opens it on the map. */
    @Test
    public void tapOnSheetFollowsItsState() throws Exception {
        awaitCatalog();
        CatalogMapActivity map = Robolectric.buildActivity(CatalogMapActivity.class).setup().get();
        waitFor("catalog map", () -> map.mapReady);
        ProductButton sheet = null, free = null;
        for (ProductButton button : map.mapView.tileManager.buttons) {
            if (button.product != null && button.product.code.equals("RQW10N"))
                sheet = button;
            if (button.product != null && button.product.code.equals("RQE08H"))
                free = button;
        }

        // RQE08H is free; tapping it opens the info screen with the free flag instead of starting
        // a download.
        free.performClick();
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getBooleanExtra("product is free", false));

        Product product = sheet.product;
        // Marking the sheet purchased in place makes the next tap start a download task instead of
        // an activity.
        product.setPurchased(true, product.version);
        sheet.performClick();
        assertNotNull(map.downloadTask);
        assertNull(shadowOf(map).getNextStartedActivity());
        // The download is cancelled, and the test waits for the activity to clear downloadTask, so
        // it does not run into the rest of the test.
        map.downloadTask.cancel(true);
        waitFor("download check cancelled", () -> map.downloadTask == null);

        // Once the sheet is downloaded, a tap opens the map viewer.
        product.setDownloaded(true, product.version);
        sheet.performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("coordinateType", 0));
        // Coords is the sheet's cell as row, column, kind, matching RQW10N's cell(10, 15, 32) from
        // the code test.
        assertArrayEquals(new int[] {10, 15, 32}, open.getIntArrayExtra("Coords"));
    }
}
