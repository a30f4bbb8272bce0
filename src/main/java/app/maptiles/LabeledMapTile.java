/*
 * Adds label drawing and storage lookup to a map tile, keeping the external files path and a
 * products loader in static fields shared by all instances.
 */
package app.maptiles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;

import common.ConnectivityChecker;
import app.catalog.ProductsLoader;

public class LabeledMapTile extends MapTile {

    public static String externalPath;

    public static ProductsLoader catalogIndex;

    public LabeledMapTile(int zoom, int row, int column, int w, int h, NameMapper nameMapper) {
        super(zoom, row, column, w, h, nameMapper);
    }

    public final void drawLabel(String label, PaintPlacement paintPlacement) {
        // A Canvas can only wrap a mutable bitmap, so the tile's bitmap must have been decoded
        // mutable, as DecodeOptions does.
        Canvas canvas = new Canvas(this.bitmap);
        canvas.drawBitmap(this.bitmap, 0, 0, paintPlacement.paint);
        canvas.drawText(label, paintPlacement.offsetX, paintPlacement.offsetY, paintPlacement.paint);
    }

    public final String getExternalPath() {
        // The path is cached after the first success; with no external storage it stays null and
        // the next call tries again, which needs ConnectivityChecker.context set beforehand.
        if (externalPath == null) {
            Context context = ConnectivityChecker.context;
            File path = context.getExternalFilesDir(null);
            if (path == null) {
                Log.e("getExternalFilesDirPath", "No external storage");
                externalPath = null;
            } else {
                externalPath = path.getPath() + "/";
            }

        }
        return externalPath;
    }

    /**
     * Only tiles of zoom levels 0 and 2 of catalog types 1 and 2 count as downloadable.
     */
    public boolean isDownloadable(int catalogType) {
        return (catalogType == 1 || catalogType == 2) && (this.zoom == 0 || this.zoom == 2);
    }
}
