/*
 * Builds every clickable product cell of the catalog map from a fixed grid layout and the loaded
 * product list. buildButtons first rewrites three static masks that mark which cells exist. It
 * then walks three regions in turn: the outer grid with rows 17 down to 2, the single row 1
 * between the outer and inner grid, and the inner grid with rows 2 to 16. For each enabled cell it
 * builds a GridPosition and looks up the product by its formatted code. It then adds a
 * ProductButton to the caller's collection and, for products that are available or paid, a
 * ProductHighlight to the returned list. All corner coordinates come from the shared
 * defaultLayout, which is created on first use.
 */
package app.catalog.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductsLoader;
import reporting.ErrorReporter;

/**
 * Constructs the product buttons for the map view.
 */
public final class ButtonBuilder {
    /**
     * Shared geometry, created lazily; MapOverlayView builds its grid lines from the same
     * instance, so buttons, highlights and lines sit on the same vertices.
     */
    public static GridGeometry defaultLayout;

    /**
     * Cell masks, static and rewritten at the start of every buildButtons call: edgeAllowed is
     * indexed by column minus one for row 1, horizontalAllowed by [row minus two][column minus
     * one] for the outer grid, and verticalAllowed by [inner row][inner column] for the inner
     * grid.
     */
    public static final boolean[] edgeAllowed = new boolean[22];
    public static final boolean[][] horizontalAllowed = new boolean[16][22];
    public static final boolean[][] verticalAllowed = new boolean[15][22];

    /**
     * Puts the outer grid's origin at (397, 382) and the inner grid's offset at (2844, 289);
     * GridGeometry sizes its arrays as [23][17] outer and [23][16] inner, which bounds every
     * vertex index used below.
     */
    public static GridGeometry createDefaultLayout() {
        final double buttonDimension = 78;
        final double angle = 0.07620906829833984;
        return new GridGeometry(0.0, angle, buttonDimension, buttonDimension, new Point(397, 382),
                new Point(2844, 289),
                17, 16, 23);
    }

    public static List<ProductHighlight> buildButtons(Context context, Collection<ProductButton>
            buttonList, ProductsLoader loader) {
        if (defaultLayout == null) {
            defaultLayout = createDefaultLayout();
        }

        // Sized for the 556 cells the masks enable: 311 outer, 16 on row 1 and 229 inner.
        List<ProductHighlight> highlights = new ArrayList<>(556);

        // Reset and fill the masks of the cells that hold a button
        for (int x = 0; x < 22; x++) {
            edgeAllowed[x] = false;
        }
        // Only columns 1 to 16 of row 1 carry a button.
        for (int i = 0; i <= 15; i++) {
            edgeAllowed[i] = true;
        }

        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 22; x++) {
                horizontalAllowed[y][x] = false;
            }
        }
        // Outer grid: the full 16 by 16 block for columns 1 to 16, then shorter runs for columns
        // 17 to 22, 311 cells in all.
        for (int x = 0; x <= 15; x++) {
            for (int y = 15; y >= 0; y--) {
                horizontalAllowed[y][x] = true;
            }
        }

        for (int x = 16; x <= 17; x++) {
            for (int y = 15; y >= 2; y--) {
                horizontalAllowed[y][x] = true;
            }
        }

        for (int y = 11; y >= 2; y--) {
            horizontalAllowed[y][18] = true;
        }
        for (int y = 11; y >= 8; y--) {
            horizontalAllowed[y][19] = true;
        }
        for (int y = 4; y >= 0; y--) {
            horizontalAllowed[y][19] = true;
        }
        for (int y = 4; y >= 0; y--) {
            horizontalAllowed[y][20] = true;
        }
        for (int y = 2; y >= 0; y--) {
            horizontalAllowed[y][21] = true;
        }

        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 22; x++) {
                verticalAllowed[y][x] = false;
            }
        }
        // Inner grid: columns 1 to 12 span all 15 rows and columns 13 to 19 only the listed runs,
        // 229 cells in all.
        for (int x = 0; x <= 11; x++) {
            for (int y = 0; y < 15; y++) {
                verticalAllowed[y][x] = true;
            }
        }
        for (int x = 12; x <= 13; x++) {
            for (int y = 0; y < 4; y++) {
                verticalAllowed[y][x] = true;
            }
        }
        for (int x = 14; x <= 15; x++) {
            for (int y = 0; y < 2; y++) {
                verticalAllowed[y][x] = true;
            }
        }
        for (int y = 6; y < 15; y++) {
            verticalAllowed[y][12] = true;
        }
        for (int x = 13; x <= 15; x++) {
            for (int y = 10; y < 15; y++) {
                verticalAllowed[y][x] = true;
            }
        }
        for (int x = 16; x <= 18; x++) {
            for (int y = 11; y < 15; y++) {
                verticalAllowed[y][x] = true;
            }
        }
        // One extra inner cell at row index 9, column index 13, which none of the runs above
        // covers.
        verticalAllowed[9][13] = true;

        final int maxRowCount = 16;
        final int maxColumnCount = 22;

        int row;
        GridPosition position;
        String productCode;
        PointF[] highlight;
        Product product;
        ProductList products = loader.products;
        RectF boundingBox;

        // First, the buttons on the outer grid
        for (row = maxRowCount + 1; row > 1; row--) {
            for (int column = 1; column < maxColumnCount + 1; column++) {
                // The mask is shifted by two rows and one column because outer rows start at 2 and
                // columns at 1.
                if (!horizontalAllowed[row - 2][column - 1]) {
                    continue;
                }

                position = new GridPosition();

                position.row = row;
                position.column = column;
                // Kind 32 marks an outer-grid cell; it travels with row and column into
                // formatProductCode and into the coordinates sent to the map screen on click.
                position.kind = 32;

                productCode = ProductsLoader.formatProductCode(position);
                // A null result still produces a button, which ProductButton draws blue, but never
                // a highlight.
                product = products.findByCode(productCode);

                // The first vertex index follows the column and moves down by 78 per step, the
                // second is 17 minus the row and moves right by 78; row 17, column 1 reads
                // outerPoints[0][0], the origin, and gets the box (397, 382) to (475, 460), while
                // row 2, column 1 starts at x 397 + 15 * 78 = 1567.
                PointF outerVertex = defaultLayout.outerPoints[column - 1][maxRowCount - row + 1];
                boundingBox = new RectF(outerVertex.x,
                        outerVertex.y,
                        outerVertex.x + 78,
                        outerVertex.y + 78);

                // For that first cell the corners come out as (397, 382), (475, 382), (475, 460)
                // and (397, 460), the same square as the button box.
                if (product != null && (product.isAvailable() || product.isPaid())) {
                    highlight = new PointF[4];
                    highlight[0] = defaultLayout.outerPoints[column - 1][maxRowCount - row + 1];
                    highlight[1] = defaultLayout.outerPoints[column - 1][maxRowCount - row + 2];
                    highlight[2] = defaultLayout.outerPoints[column][maxRowCount - row + 2];
                    highlight[3] = defaultLayout.outerPoints[column][maxRowCount - row + 1];
                    highlights.add(new ProductHighlight(context, highlight, product));
                }

                // The label drops the first two characters of the code, so a code shorter than two
                // characters would throw here.
                ProductButton button = new ProductButton(context,
                        boundingBox,
                        position,
                        product,
                        productCode.substring(2));

                buttonList.add(button);
            }
        }

        // Then the buttons of row 1, between the outer and the inner grid
        for (int column = 1; column < maxColumnCount + 1; column++) {
            if (!edgeAllowed[column - 1]) {
                continue;
            }

            position = new GridPosition();

            row = 1;
            position.row = row;
            position.column = column;
            // Kind 0 marks the row-1 strip.
            position.kind = 0;

            // outerPoints[column][16] is the cell's lower-left corner on x 397 + 16 * 78 = 1645;
            // the box reaches 78 up from it and right to the inner vertex innerPoints[column][15],
            // so its width depends on where the inner grid lies.
            PointF outerVertex = defaultLayout.outerPoints[column][maxRowCount];
            productCode = ProductsLoader.formatProductCode(position);
            product = products.findByCode(productCode);

            boundingBox = new RectF(outerVertex.x,
                    outerVertex.y - 78,
                    defaultLayout.innerPoints[column][maxRowCount - 1].x,
                    outerVertex.y);

            // The highlight joins two outer vertices on x 1645 to the matching two inner vertices,
            // so it follows the inner grid's slant while the button box stays axis-aligned.
            if (product != null && (product.isAvailable() || product.isPaid())) {
                highlight = new PointF[4];
                highlight[0] = defaultLayout.outerPoints[column - 1][maxRowCount];
                highlight[1] = defaultLayout.innerPoints[column - 1][maxRowCount - 1];
                highlight[2] = defaultLayout.innerPoints[column][maxRowCount - 1];
                highlight[3] = defaultLayout.outerPoints[column][maxRowCount];
                highlights.add(new ProductHighlight(context, highlight, product));
            }

            ProductButton button = new ProductButton(context,
                    boundingBox,
                    position,
                    product,
                    productCode.substring(2));

            buttonList.add(button);
        }

        // Finally, the buttons on the inner grid
        for (row = 0; row < maxRowCount - 1; row++) {
            for (int column = 0; column < maxColumnCount; column++) {
                if (!verticalAllowed[row][column]) {
                    continue;
                }

                position = new GridPosition();

                position.row = row + 2;
                position.column = column + 1;
                position.kind = 33;

                productCode = ProductsLoader.formatProductCode(position);
                product = products.findByCode(productCode);

                // The second index counts down from 15 as the row rises, so inner row 0 uses
                // innerPoints[column][15], the vertex column row 1 also reaches; the box is 78
                // square and axis-aligned from that vertex, while the highlight follows the
                // slanted cell.
                PointF innerVertex = defaultLayout.innerPoints[column][maxRowCount - 1 - row];
                boundingBox = new RectF(innerVertex.x,
                        innerVertex.y,
                        innerVertex.x + 78,
                        innerVertex.y + 78);

                if (product != null && (product.isAvailable() || product.isPaid())) {
                    highlight = new PointF[4];
                    highlight[0] = defaultLayout.innerPoints[column][maxRowCount - 1 - row];
                    highlight[1] = defaultLayout.innerPoints[column][maxRowCount - 1 - row - 1];
                    highlight[2] = defaultLayout.innerPoints[column + 1][maxRowCount - row - 2];
                    highlight[3] = defaultLayout.innerPoints[column + 1][maxRowCount - row - 1];
                    highlights.add(new ProductHighlight(context, highlight, product));
                }

                ProductButton button = new ProductButton(context,
                        boundingBox,
                        position,
                        product,
                        productCode.substring(2));

                buttonList.add(button);
            }
        }

        // With an empty collection passed in, the masks yield exactly 556 buttons, so this fires
        // only if the collection already held entries or the masks are widened; it reports and
        // goes on, keeping every button.
        if (556 < buttonList.size()) {
            ErrorReporter.getInstance().report(new Exception("ButtonList initial capacity exceeded, " +
                    "size: " + buttonList.size() + " > " + 556));
        }

        // Buttons reach the caller through the collection it passed in, highlights through this
        // list.
        return highlights;
    }
}
