/*
 * Shows a tiled map as one ScalingLayout per zoom level and fills the current level's layout with
 * one ImageView per tile. The ZoomController calls onLevelChanged to switch or create the group
 * for the new level, and onScaleChanged to rescale the whole view. refresh and scheduleRedraw post
 * a delayed message to TileHandler on the main thread, which computes the grid of tiles covering
 * the viewport and, when it differs from the last grid, cancels the running TileLoadTask and
 * starts a new one. The task resolves bitmaps on a pool thread and publishes each tile so the UI
 * thread can place it. When the task finishes it drops tiles that are out of view, hides other
 * levels and schedules the next check.
 */
package app.maptiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.evmerex.tabaccomapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.catalog.Product;
import app.catalog.ProductsLoader;
import app.catalog.map.GridPosition;
import app.map.TileSpec;
import app.map.ZoomController;
import app.map.ZoomListener;
import app.map.view.PositionLayout;
import app.map.view.ScalingLayout;
import reporting.ErrorReporter;

public class BaseMapView extends ScalingLayout implements ZoomListener {

    /**
     * Group for the zoom level last applied by onLevelChanged; onProgressUpdate adds tile views to
     * it, so it has to be set before a load publishes tiles.
     */
    public ScalingLayout currentGroup;
    /**
     * Tiles whose ImageView is on screen; onProgressUpdate checks it to avoid adding a tile twice,
     * and onPostExecute removes the ones no longer in visibleTiles.
     */
    public final ArrayList<LabeledMapTile> addedTiles = new ArrayList<>(0);
    /**
     * One layout per zoom level, keyed by the level number and created on demand by
     * getCurrentTileGroup.
     */
    public final SparseArray<ScalingLayout> tileGroups = new SparseArray<>();
    /**
     * Starts at -1 so the first onLevelChanged with a non-negative level always switches groups.
     */
    public int lastGroupKey = -1;

    public final BitmapCache tileCache;
    public final TileHandler handler;
    public final ZoomController mapModel;
    /**
     * Null until onLevelChanged copies mapModel.currentTile; scheduleRedraw and the handler do
     * nothing while it is null.
     */
    public TileSpec mapViewport;
    public TileLoadTask loadTask;
    public TileRenderListener renderListener;
    /**
     * Grid from the last handler pass; a load task reads it when it starts, and onPostExecute
     * keeps only these tiles.
     */
    public List<LabeledMapTile> visibleTiles;
    /**
     * While true the handler ignores redraw messages; scheduleRedraw clears it again.
     */
    public boolean skipUpdates = false;
    public boolean isRendering = false;

    public BaseMapView(Context context, ZoomController mapModel) {
        super(context);
        this.mapModel = mapModel;
        // A fresh list iterator sits at index 0, so add inserts this view at the front of the
        // listener list.
        mapModel.listeners.listIterator().add(this);

        this.tileCache = new BitmapCache();

        // Runs during construction, before handler is assigned.
        DecodeOptions settings = createSettings(context);
        // decodeOptions is static, so the last view constructed decides the options for every
        // tile. The loader casts it to TileTemplates, so an override of createSettings must
        // return one.
        MapTile.decodeOptions = settings;

        this.handler = new TileHandler(this);

        setId(R.id.tile_manager);
    }

    /**
     * Hook called from the superclass constructor path, so an override runs before the subclass's
     * own fields are initialised and must not depend on them.
     */
    public DecodeOptions createSettings(Context context) {
        return new DecodeOptions();
    }

    /** Set when the map was moved by the user or animated to a location. */
    public boolean moved;

    public void refresh() {
        // Same as scheduleRedraw.
        scheduleRedraw();
    }

    /**
     * Debounces redraws: any pending message 1 is dropped and a new one posted 250 ms later, so a
     * burst of calls leads to one grid computation 250 ms after the last call.
     */
    public void scheduleRedraw() {
        skipUpdates = false;
        if (mapViewport == null) return;
        if (handler.hasMessages(1)) handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 250);
    }

    /**
     * Works out which tiles cover the current viewport and starts loading them when the set changed.
     */
    public static final class TileHandler extends Handler {
        /**
         * Weak, so a delayed message waiting in the queue does not keep a discarded view alive;
         * messages are ignored once it is collected.
         */
        public final WeakReference<BaseMapView> owner;

        public TileHandler(BaseMapView mapViewBase) {
            // Bound to the main looper, so handleMessage runs on the UI thread, where the
            // AsyncTask must be created and started.
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(mapViewBase);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) return;
            BaseMapView me = owner.get();
            if (me == null || me.skipUpdates) return;
            TileSpec vp = me.mapViewport;
            if (vp == null) return;
            ZoomController model = vp.model;
            int zoom = model.zoomLevel;
            double modelTileScale = model.tileScale;

            // Tile size in the model's scaled pixels, the same units as model.viewport.
            double tileWidth = vp.tileWidth * modelTileScale,
                    tileHeight = vp.tileHeight * modelTileScale;

            // Works on a copy so clamping does not change the model's own rect.
            Rect vr = new Rect(model.viewport);

            // Clamps the visible rect to the scaled map, from 0 to width or height times
            // tileScale, so no tiles are made past the map edge.
            vr.top = Math.max(vr.top - 0, 0);
            vr.left = Math.max(vr.left - 0, 0);
            vr.right = Math.min(vr.right + 0, (int) (vp.width * modelTileScale));
            vr.bottom = Math.min(vr.bottom + 0, (int) (vp.height * modelTileScale));

            // Example: scaled tile width 256, viewport left 300 and right 900 give j =
            // floor(300/256) = 1 and lastCol = ceil(900/256) = 4, so columns 1 to 3; rows follow
            // the same way.
            int lastRow = (int) Math.ceil(vr.bottom / tileHeight);

            int lastCol = (int) Math.ceil(vr.right / tileWidth);

            int i = (int) Math.floor(vr.top / tileHeight);
            int j = (int) Math.floor(vr.left / tileWidth);

            int k = 0;
            // Only a capacity hint for the list; with the example above, 3 columns times the row
            // count.
            int size = (lastCol - j) * (lastRow - i);
            ArrayList<LabeledMapTile> vt = new ArrayList<>(size);

            // j is not reset by its for header, so the line after the inner loop puts it back at
            // the first column before each row; tiles are added row by row.
            for (; i < lastRow; i++) {
                for (; j < lastCol; j++) {
                    LabeledMapTile t = new LabeledMapTile(zoom, i, j, vp.tileWidth, vp.tileHeight, vp.bounds);
                    vt.add(k++, t);
                }
                j = (int) Math.floor(vr.left / tileWidth);
            }

            // Every tile is a new object, so this check depends on LabeledMapTile.equals; only a
            // changed grid cancels and restarts loading.
            if (!vt.equals(me.visibleTiles)) {
                AsyncTask task = me.loadTask;
                // cancel(true) may interrupt the worker; the old task's onCancelled runs later on
                // this thread and finds loadTask already replaced.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    me.loadTask.cancel(true);
                }
                // Must be set before execution, since doInBackground reads visibleTiles when it
                // starts.
                me.visibleTiles = vt;
                me.loadTask = me.new TileLoadTask();
                me.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns the group for mapModel.zoomLevel, creating it and adding it as a child of this view
     * the first time a level is seen.
     */
    private ScalingLayout getCurrentTileGroup() {
        int zoomLevel = mapModel.zoomLevel;
        ScalingLayout sl = tileGroups.get(zoomLevel);
        if (sl == null) {
            sl = new ScalingLayout(getContext());
            tileGroups.put(zoomLevel, sl);
            addView(sl);
        }
        return sl;
    }

    /**
     * Does nothing while the model has no levels, and reads mapModel.zoomLevel rather than
     * newLevel; groups switch only when that level differs from lastGroupKey.
     */
    @Override
    public void onLevelChanged(int oldLevel, int newLevel) {
        if (this.mapModel.levelCount != 0) {
            int zoomLevel = mapModel.zoomLevel;
            if (zoomLevel != lastGroupKey) {
                lastGroupKey = zoomLevel;
                this.mapViewport = mapModel.currentTile;
                this.currentGroup = getCurrentTileGroup();
                // Sizes the group to the level's full pixel size when its params are
                // PositionParams.
                PositionLayout.PositionParams plp = (PositionLayout.PositionParams) currentGroup.getLayoutParams();
                if (plp != null) {
                    plp.width = mapModel.pixelWidth;
                    plp.height = mapModel.pixelHeight;
                    currentGroup.setLayoutParams(plp);
                }
                double scaleFactor = mapModel.scaleFactor;
                currentGroup.setScale(scaleFactor);
                currentGroup.setVisibility(View.VISIBLE);
                // Brings the new level above the others; other levels are hidden only when a load
                // finishes, so their tiles stay visible underneath while loading.
                currentGroup.bringToFront();
            }
        }
    }

    /**
     * Scales this whole view; per-level scale was set on each group in onLevelChanged.
     */
    @Override
    public void onScaleChanged(double newScale) {
        setScale(newScale);
    }


    /**
     * Inner class so it can reach the view's fields; work happens in doInBackground, and each tile
     * is sent to onProgressUpdate on the UI thread.
     */
    public class TileLoadTask extends AsyncTask<Void, LabeledMapTile, Void> {

        @Override
        public Void doInBackground(Void... params) {
            // The list this task was started for; the handler may swap in a new one meanwhile.
            List<LabeledMapTile> tiles = BaseMapView.this.visibleTiles;
            int L = tiles.size();
            for (int i = 0; i < L; i++) {
                LabeledMapTile tile = tiles.get(i);
                // Cancellation is checked once per tile; tiles already published stay on screen.
                if (isCancelled()) break;
                BitmapCache cache = BaseMapView.this.tileCache;
                // Tiles that already hold a decoded bitmap skip all resolution and are just
                // published again.
                if (!tile.hasBitmap) {
                    String tileName = tile.nameMapper.getTileName(tile.column, tile.row);
                    File tileFile = null;
                    String productCode = null;
                    Product product;
                    String prodTitle;
                    boolean needsLabel;
                    // false once the tile has been drawn from the product state and no file is read
                    boolean decodeTileFile = true;
                    // Type 0 skips product lookup and reads the tile file directly; type 1 derives
                    // a code from the grid position; type 2 splits into three codes by the sign of
                    // coord.row.
                    int catalogType = tile.nameMapper.getCatalogType();

                    // An empty name means no tile exists here, so the no-data template is used,
                    // halved for downloadable tiles.
                    if (tileName.isEmpty()) {
                        tile.bitmap = ((TileTemplates) MapTile.decodeOptions).noDataBitmap;
                        if (tile.isDownloadable(catalogType)) tile.bitmap = tile.getHalfSizeBitmap();
                    } else {
                        if (catalogType != 0) {
                            GridPosition coord = tile.nameMapper.getCatalogCoord(tile.column, tile.row);
                            if (catalogType == 1) {
                                productCode = ProductsLoader.formatProductCode(coord);
                                // These codes all map to one shared product code.
                                switch (productCode) {
                                    case "RQ001P":
                                    case "RQ001Q":
                                    case "RQE01P":
                                    case "RQE01Q":
                                    case "RQE02P":
                                    case "RQE02Q":
                                    case "RQE03P":
                                    case "RQE03Q":
                                    case "RQE03R":
                                    case "RQE04Q":
                                    case "RQE04R":
                                    case "RQW01P":
                                    case "RQW01Q":
                                        productCode = "SPSILE";
                                        break;
                                }
                            } else if (catalogType == 2) {
                                // Example: coord.row 3 gives "STE100", -2 gives "STW100", and 0
                                // gives "STC100".
                                productCode = coord.row > 0
                                        ? "STE100"
                                        : (coord.row < 0 ? "STW100" : "STC100");
                            }

                            // With catalogType other than 1 or 2 no code is derived, so nothing is
                            // drawn, no file is read and the tile is published with whatever
                            // bitmap it holds.
                            if (productCode == null) {
                                Log.e("a", " productCode null");
                                decodeTileFile = false;
                            } else {
                                // For the listed codes and column and row ranges, cached labeled
                                // bitmaps are ignored and drawn again; e.g. "RQE02G" at column
                                // 215, row 82 sets it.
                                boolean forceRefreshTiles = false;
                                if (productCode.equals("RQE13G")) {
                                    if (325 <= tile.column && tile.column <= 329) {
                                        if (80 <= tile.row && tile.row <= 89) forceRefreshTiles = true;
                                    }
                                } else if (productCode.equals("RQE02G")) {
                                    if (210 <= tile.column && tile.column <= 219) {
                                        if (80 <= tile.row && tile.row <= 84) forceRefreshTiles = true;
                                    }
                                } else if (productCode.equals("RQW10N")) {
                                    if (60 <= tile.column && tile.column <= 69)
                                        if (155 <= tile.row && tile.row <= 159)
                                            forceRefreshTiles = true;
                                }
                                product = LabeledMapTile.catalogIndex.products.findByCode(productCode);

                                if (catalogType == 2) {
                                    // tiles on the shared border are drawn with whichever side has been purchased
                                    Product sproduct = LabeledMapTile.catalogIndex.products.findByCode("STW100");
                                    Product eproduct = LabeledMapTile.catalogIndex.products.findByCode("STE100");
                                    // Example: a "STW100" tile at row -1 uses the east product
                                    // once that is purchased; an unpurchased "STC100" tile at
                                    // column 50 falls back to "STE100", and at column 40 to
                                    // "STW100".
                                    if (!productCode.equals("STE100")
                                            && (coord.row == 0 || coord.row == -1) && eproduct.purchased) {
                                        product = eproduct;
                                    } else if (!productCode.equals("STW100")
                                            && (coord.row == 0 || coord.row == 1) && sproduct.purchased) {
                                        product = sproduct;
                                    } else if (productCode.equals("STC100")
                                            && !eproduct.purchased && !sproduct.purchased) {
                                        if (tile.column > 45) {
                                            productCode = "STE100";
                                            product = eproduct;
                                        } else {
                                            productCode = "STW100";
                                            product = sproduct;
                                        }
                                    }
                                }

                                // No product for the code means the no-data template and no file
                                // read.
                                if (product == null) {
                                    tile.bitmap = ((TileTemplates) MapTile.decodeOptions).noDataBitmap;
                                    if (tile.isDownloadable(catalogType))
                                        tile.bitmap = tile.getHalfSizeBitmap();
                                    decodeTileFile = false;
                                } else if (product.purchased || product.isPaid() && product.downloaded) {
                                    // a purchased (or free and downloaded) product's tile is read from disk once downloaded
                                    decodeTileFile = product.downloaded;
                                } else {
                                    int productStatus = product.status;
                                    // For type 1 the title drops the first two characters, e.g.
                                    // "RQE13G" gives "E13G"; type 2 titles come from the
                                    // templates.
                                    prodTitle = (catalogType != 2) ? productCode.substring(2) :
                                            (productCode.equals("STE100")
                                                    ? ((TileTemplates) MapTile.decodeOptions).friuliTitle
                                                    : ((TileTemplates) MapTile.decodeOptions).dolomitesTitle);
                                    // Status 0 shows no-data, 1 the unavailable template with a
                                    // white label, and 2 or 3 the available or selected template
                                    // with a label.
                                    if (productStatus == 0) {
                                        tile.bitmap = ((TileTemplates) MapTile.decodeOptions).noDataBitmap;
                                        if (tile.isDownloadable(catalogType))
                                            tile.bitmap = tile.getHalfSizeBitmap();
                                        decodeTileFile = false;
                                    } else if (productStatus == 1) {
                                        // Example: title "E13G", type 1, zoom 3 gives "E13G113".
                                        // The key holds no tile position, so every tile of one
                                        // product at one zoom shares this cached bitmap.
                                        String titleCacheName = prodTitle + "1" + catalogType + tile.zoom;
                                        if (!tile.loadFromCache(titleCacheName, cache) || forceRefreshTiles) {
                                            // Copied as a mutable bitmap so drawLabel does not
                                            // paint on the shared template.
                                            tile.bitmap = ((TileTemplates) MapTile.decodeOptions).unavailableBitmap
                                                    .copy(Bitmap.Config.RGB_565, true);
                                            tile.drawLabel(prodTitle, ((TileTemplates) MapTile.decodeOptions).whiteLabel);
                                            if (tile.isDownloadable(catalogType))
                                                tile.bitmap = tile.getHalfSizeBitmap();
                                            // Stores the finished bitmap, already halved when
                                            // downloadable, so later tiles with this key reuse it.
                                            cache.cacheBitmap(titleCacheName, tile.bitmap);
                                        }
                                        decodeTileFile = false;
                                    } else if (productStatus == 2 || productStatus == 3) {
                                        decodeTileFile = false;
                                        String cacheVal;
                                        if (catalogType == 1) {
                                            cacheVal = prodTitle + "2" + catalogType + tile.zoom;
                                            // On a forced refresh a downloaded tile file wins over
                                            // the label; the label is drawn only when no file
                                            // exists.
                                            needsLabel = !tile.loadFromCache(cacheVal, cache) || forceRefreshTiles;
                                            if (needsLabel && forceRefreshTiles) {
                                                tileFile = new File(tile.getExternalPath() + tileName);
                                                decodeTileFile = tileFile.exists();
                                                needsLabel = !decodeTileFile;
                                            }

                                            if (needsLabel) {
                                                tile.bitmap = ((TileTemplates) MapTile.decodeOptions).availableBitmap
                                                        .copy(Bitmap.Config.RGB_565, true);
                                                tile.drawLabel(prodTitle, ((TileTemplates) MapTile.decodeOptions).blueLabel);
                                            }
                                        } else {
                                            cacheVal = prodTitle + "2" + catalogType + tile.zoom;
                                            needsLabel = !tile.loadFromCache(cacheVal, cache) || forceRefreshTiles;
                                            if (needsLabel) {
                                                tile.bitmap = ((TileTemplates) MapTile.decodeOptions).selectedBitmap
                                                        .copy(Bitmap.Config.RGB_565, true);
                                                if (productCode.equals("STW100")) {
                                                    tile.drawLabel(prodTitle, ((TileTemplates) MapTile.decodeOptions).leftLabel);
                                                } else if (productCode.equals("STE100")) {
                                                    tile.drawLabel(prodTitle, ((TileTemplates) MapTile.decodeOptions).rightLabel);
                                                } else {
                                                    tile.drawLabel(prodTitle, ((TileTemplates) MapTile.decodeOptions).blueLabel);
                                                }
                                            }
                                        }
                                        if (needsLabel && tile.isDownloadable(catalogType)) {
                                            tile.bitmap = tile.getHalfSizeBitmap();
                                            cache.cacheBitmap(cacheVal, tile.bitmap);
                                        }
                                    } else {
                                        // decodeTileFile is still true here, so for an unknown
                                        // status the tile file is read below.
                                        Log.e("a", "switch: case not handled: status-> " + productStatus);
                                    }
                                }
                            }
                        }

                        // Reached for type 0 tiles, for purchased products once downloaded, and on
                        // the forced-refresh file path.
                        if (decodeTileFile) {
                            if (tileFile == null)
                                tileFile = new File(tile.getExternalPath(), tileName);

                            if (tileFile.exists()) {
                                try {
                                    if (tile.bitmap != null)
                                        Log.w("bitmap", "nonnull");
                                    // Downloadable tiles are decoded with halfOptions; the others
                                    // with fullOptions.
                                    if (tile.isDownloadable(catalogType))
                                        tile.bitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath(),
                                                MapTile.decodeOptions.halfOptions);
                                    else
                                        tile.bitmap = BitmapFactory
                                                .decodeFile(tileFile.getAbsolutePath(), MapTile.decodeOptions.fullOptions);
                                    // hasBitmap is set only from a successful decode, so
                                    // placeholders and labeled tiles keep it false.
                                    tile.hasBitmap = (tile.bitmap != null);
                                } catch (OutOfMemoryError e) {
                                    ErrorReporter.getInstance().report(e);
                                    Log.e("a", "oom - you can try sleeping (this method won't be called in the UI thread) or try again (or give up): " + e.getMessage());
                                } catch (RuntimeException e) {
                                    ErrorReporter.getInstance().report(e);
                                    Log.e("a", "unknown error decoding bitmap: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
                // Every tile reached is published, whether or not it got a bitmap.
                publishProgress(tile);
            }
            return null;
        }

        @Override
        public void onCancelled() {
            // A task replaced by a newer one leaves the flag and callbacks to the running load.
            if (BaseMapView.this.loadTask != this) return;
            // Only part of the grid was published, hence onPartialLoad.
            if (BaseMapView.this.renderListener != null) {
                BaseMapView.this.renderListener.onPartialLoad();
            }
            BaseMapView.this.isRendering = false;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the UI thread after every tile was published.
            BaseMapView.this.isRendering = false;

            // Tiles outside the new grid lose their view and references so their bitmaps can be
            // freed; the iterator's remove allows this while looping.
            Iterator<LabeledMapTile> iter = BaseMapView.this.addedTiles.iterator();
            while (iter.hasNext()) {
                LabeledMapTile tile = iter.next();
                if (!BaseMapView.this.visibleTiles.contains(tile)) {
                    if (tile.imageView != null) {
                        tile.imageView.setImageBitmap(null);
                        ViewParent existing = tile.imageView.getParent();
                        if (existing instanceof ViewGroup) {
                            ((ViewGroup) existing).removeView(tile.imageView);
                        }
                        tile.imageView = null;
                    }
                    tile.hasBitmap = false;
                    tile.bitmap = null;
                    tile.nameMapper = null;
                    iter.remove();
                }
            }

            // Hides every level except the current one; valueAt walks the SparseArray by index.
            int len2 = BaseMapView.this.tileGroups.size();
            for (int i = 0; i < len2; i++) {
                ScalingLayout sl = BaseMapView.this.tileGroups.valueAt(i);
                if (!BaseMapView.this.currentGroup.equals(sl)) {
                    sl.setVisibility(View.GONE);
                }
            }
            // Posts the next check; the handler restarts loading only when the grid has changed,
            // so this acts as a recurring poll and also clears skipUpdates.
            BaseMapView.this.scheduleRedraw();
            if (BaseMapView.this.renderListener != null) {
                BaseMapView.this.renderListener.onCompleteLoad();
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so isRendering is true for the whole
            // load.
            BaseMapView.this.isRendering = true;
            if (BaseMapView.this.renderListener != null) {
                BaseMapView.this.renderListener.onPreLoad();
            }
        }

        @Override
        public void onProgressUpdate(LabeledMapTile... values) {
            // A replaced task adds no more views.
            if (isCancelled()) return;
            LabeledMapTile tile = values[0];
            // A tile equal to one already on screen is skipped, so its newly resolved bitmap is
            // not shown.
            if (!BaseMapView.this.addedTiles.contains(tile)) {
                Context ctx = BaseMapView.this.getContext();
                ImageView iv;
                if (tile.imageView == null) {
                    iv = new ImageView(ctx);
                    iv.setScaleType(ImageView.ScaleType.FIT_START);
                    tile.imageView = iv;
                } else {
                    iv = tile.imageView;
                }
                iv.setImageBitmap(tile.bitmap);
                BaseMapView.this.addedTiles.add(tile);
                int w = tile.width, h = tile.height;
                // Position is size times index; e.g. width 256 at column 3 gives left 768, and
                // height 256 at row 2 gives top 512.
                int l = w * tile.column;
                int t = h * tile.row;
                PositionLayout.PositionParams lp = new PositionLayout.PositionParams(w, h, l, t);
                // Goes into the group current at publish time, which may be a newer level than the
                // one the load started on.
                BaseMapView.this.currentGroup.addView(iv, lp);
            }
        }
    }

    public void setTileRenderListener(TileRenderListener renderListener) {
        // Receives onPreLoad, onPartialLoad and onCompleteLoad from TileLoadTask; may be null.
        this.renderListener = renderListener;
    }

    public boolean getIsRendering() {
        // True from onPreExecute until the current task finishes or is cancelled.
        return isRendering;
    }
}
