package app.maptiles;

import com.evmerex.tabaccomapp.catalog.CatalogTestBase;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.catalog.ProductsLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TileNamingTest extends CatalogTestBase {

    /**
     * The name, its sheet and a real file in that sheet's archive folder must all agree.
     */
    private void assertSheetTile(TabaccoNameMapper mapper, int column, int row, String sheet, String file) {
        assertEquals("Tabacco/" + file, mapper.getTileName(column, row));
        assertEquals(sheet, ProductsLoader.formatProductCode(mapper.getCatalogCoord(column, row)));
        assertTrue(file, new File(serverData(), "tiles/" + sheet + "/" + file).isFile());
    }

    /** A 1:25.000 tile position names the file its sheet's archive unpacks and maps back to that sheet (west, centre, east). */
    @Test
    public void tabaccoTileNamesMatchTheirSheet() {
        TabaccoNameMapper mapper = new TabaccoNameMapper();
        // One edge sheet, RQ001A, spans the W01, C00, E00 and E01 tile folders; rows 20 and 21
        // give _01 and _02.
        assertSheetTile(mapper, 150, 20, "RQ001A", "W01A/W01A_01_01.jpg");
        assertSheetTile(mapper, 161, 21, "RQ001A", "C00A/C00A_02_02.jpg");
        assertSheetTile(mapper, 170, 21, "RQ001A", "E00A/E00A_02_01.jpg");
        assertSheetTile(mapper, 201, 20, "RQ001A", "E01A/E01A_01_02.jpg");
        assertSheetTile(mapper, 271, 91, "RQE08H", "E08H/E08H_02_02.jpg");
        // Column 0, row 30 falls in RQW16B.
        assertEquals("RQW16B", ProductsLoader.formatProductCode(mapper.getCatalogCoord(0, 30)));
    }

    /** Positions outside the 1:25.000 grid have no tile and no sheet. */
    @Test
    public void tabaccoPositionsOutsideTheGrid() {
        TabaccoNameMapper mapper = new TabaccoNameMapper();
        // Out-of-range positions give an empty name here, and null as the sheet.
        assertEquals("", mapper.getTileName(150, 9));
        assertEquals("", mapper.getTileName(150, 230));
        assertEquals("", mapper.getTileName(360, 20));
        assertEquals("", mapper.getTileName(-1, 20));
        assertNull(mapper.getCatalogCoord(-10, 20));
    }

    /** Road-map tiles are named by west/centre/east digit and row letter, with rows shifted by half a cell. */
    @Test
    public void stradaleTileNames() {
        StradaleNameMapper mapper = new StradaleNameMapper();
        assertEquals("Stradale/W100_4Z/W100_4Z_06_01.jpg", mapper.getTileName(0, 0));
        assertEquals("Stradale/C100_0A/C100_0A_01_03.jpg", mapper.getTileName(42, 5));
        assertEquals("Stradale/E100_1F/E100_1F_10_01.jpg", mapper.getTileName(50, 64));
        // Row 64 is the last road-map row, and column 90 lies beyond the grid.
        assertEquals("", mapper.getTileName(50, 65));
        assertEquals("", mapper.getTileName(90, 0));
        // Column 55, row 0 falls in catalog row 1, from the half-cell row shift.
        assertEquals(1, mapper.getCatalogCoord(55, 0).row);
        assertNull(mapper.getCatalogCoord(0, -10));
    }

    /** Road-map positions left of or above the grid have no tile. */
    @Test
    public void stradalePositionsBeforeTheGrid() {
        StradaleNameMapper mapper = new StradaleNameMapper();
        assertEquals("", mapper.getTileName(-11, 0));
        assertEquals("", mapper.getTileName(0, -15));
    }

    /** The catalog map's tile names are the 1-based two-digit row_column files deployed from the assets. */
    @Test
    public void catalogTileNamesAreTheBundledFiles() throws Exception {
        // 12 columns by 10 rows of ".webp" tiles under Catalogo.
        FormatNameMapper tiles = new FormatNameMapper("Catalogo", "Catalogo", "{0,number,##}_{1,number,##}", ".webp", 12, 10);
        List<String> bundled = Arrays.asList(app.getAssets().list("Catalogo"));
        // 120 is 12 columns × 10 rows, one bundled file each.
        assertEquals(120, bundled.size());
        for (int row = 0; row < 10; row++)
            for (int column = 0; column < 12; column++)
                assertTrue(bundled.contains(tiles.getTileName(column, row).substring("Catalogo/".length())));
        // Row comes first and both numbers are 1-based: column 11, row 9 gives 10_12.
        assertEquals("Catalogo/Catalogo_10_12.webp", tiles.getTileName(11, 9));
        // Unlike the map mappers, positions outside the catalog grid give null, not "".
        assertNull(tiles.getTileName(12, 0));
        assertNull(tiles.getTileName(0, 10));
        assertNull(tiles.getTileName(0, -1));
        // Catalog tiles map back to no sheet.
        assertNull(tiles.getCatalogCoord(0, 0));
    }
}
