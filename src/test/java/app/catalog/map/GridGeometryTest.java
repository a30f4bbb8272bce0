package app.catalog.map;

import android.graphics.RectF;

import com.evmerex.tabaccomapp.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Where the catalog grid puts each sheet's button: outer (W), edge (0) and rotated inner (E) grids. */
public class GridGeometryTest extends AppTestBase {

    /** A letter's sheets share one band across the three grids; row numbers step one 78 px cell outward, letters one cell south. */
    @Test
    public void sheetsLineUpAcrossTheThreeGrids() {
        ProductButton.setDrawingResources(new ButtonResources(app.getResources()));
        List<ProductButton> buttons = new ArrayList<>();
        ButtonBuilder.buildButtons(app, buttons, app.updateManager);
        Map<String, RectF> at = new HashMap<>();
        for (ProductButton b : buttons)
            assertEquals(b.label, null, at.put(b.label, b.bounds));

        // Letter order from north to south: Z lies one cell north of A.
        String letters = "ZABCDEFGHIJKLMNO";
        for (int i = 0; i < letters.length(); i++) {
            char l = letters.charAt(i);
            RectF west = at.get("W02" + l), edge = at.get("001" + l), east = at.get("E02" + l);
            assertTrue("" + l, west.centerX() < edge.centerX() && edge.centerX() < east.centerX());
            // The three grids hold one letter within 10 px of the same height.
            assertEquals(edge.centerY(), west.centerY(), 10);
            assertEquals(edge.centerY(), east.centerY(), 10);
            // W03 is exactly one 78 px cell west of W02.
            assertEquals(west.centerX() - 78, at.get("W03" + l).centerX(), 0.01);
            // The inner grid is turned by 0.0762 rad, so one cell east moves x by 78 ·
            // cos(0.0762), about 77.77 px.
            assertEquals(east.centerX() + 78 * Math.cos(0.0762), at.get("E03" + l).centerX(), 1);
            if (i > 0)
                assertEquals(at.get("W02" + letters.charAt(i - 1)).centerY() + 78, west.centerY(), 0.01);
        }
    }
}
