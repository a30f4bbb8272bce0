/*
 * A map cell's button: it shrinks its given area to a centered 60 by 20 box and draws a coloured
 * rounded bitmap there with its label centered on top. On click it routes the user by the
 * product's state. drawingResources is static and must be set with setDrawingResources before the
 * first button is built. Clicks arrive through a ProductClickListener that calls openProduct with
 * the button and the grid position it was built for.
 */
package app.catalog.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.Param;
import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;

import app.catalog.Product;

public class ProductButton extends View {
    public static ButtonResources drawingResources;

    public final View.OnClickListener clickListener;

    public final Product product;
    public final String label;

    /**
     * rectangle is bounds rounded to whole pixels; MapOverlayView registers it as the button's
     * hotspot area.
     */
    public Rect rectangle;
    public RectF bounds;

    public float textX;
    public float textY;

    public ProductButton(Context context,
                         RectF buttonArea, GridPosition position, Product product, String label) {
        super(context);

        this.product = product;
        this.label = label;

        this.clickListener = new ProductClickListener(this, context, position);
        setOnClickListener(clickListener);

        setDimensions(buttonArea);

        /* Calculate the bounds of the text and the offset to center it */
        Rect textRect = new Rect();
        drawingResources.textPaint.getTextBounds(label, 0, label.length(), textRect);

        // Centers the text box: for 60 by 20 bounds and a 30 by 8 label, textX is left + 15 and
        // the baseline textY is top + 6 + 8 = top + 14.
        textX = bounds.left + (bounds.right - bounds.left - textRect.width()) / 2f;
        textY = bounds.top + (bounds.bottom - bounds.top - textRect.height()) / 2f
                + textRect.height();
    }

    private void setDimensions(RectF area) {
        bounds = new RectF(area);
        // A 78 by 78 area is inset 9 at each side and 29 at top and bottom, leaving 60 by 20; an
        // area narrower than 60 gives a negative inset, which widens the box.
        float spacing = (bounds.width() - 60f) / 2f;
        bounds.inset(spacing, (bounds.height() - 20f) / 2f);
        rectangle = new Rect();
        bounds.round(rectangle);
    }

    public static void setDrawingResources(ButtonResources drawingResources) {
        ProductButton.drawingResources = drawingResources;
    }

    public Product getProduct() {
        return this.product;
    }

    public Rect getRectangle() {
        return rectangle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap drawable;
        // Paid comes before available: green for paid, magenta for available but not paid, blue
        // for any other product or none.
        if (product != null) {
            if (product.isPaid()) {
                drawable = drawingResources.greenBitmap;
            } else if (product.isAvailable()) {
                drawable = drawingResources.magentaBitmap;
            } else {
                drawable = drawingResources.blueBitmap;
            }
        } else {
            drawable = drawingResources.blueBitmap;
        }

        // A null source rectangle stretches the whole bitmap over bounds.
        canvas.drawBitmap(drawable, null, bounds, null);

        canvas.drawText(label, textX, textY, drawingResources.textPaint);
    }

    // Logs the click, then opens the product info, starts the download or shows the map
    static void openProduct(ProductButton v, Context context, GridPosition position) {
        // The click context must be a CatalogMapActivity; any other context fails this cast.
        CatalogMapActivity host = (CatalogMapActivity) context;

        Product product = v.product;
        if (product != null) {

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            Bundle b = new Bundle();
            // The third category reports isPaid().
            b.putString(Param.ITEM_NAME, product.code + " v" + product.version);
            b.putString(Param.CONTENT_TYPE, "CatalogMapActivity");
            b.putString(Param.ITEM_CATEGORY, "isAvailable: " + product.isAvailable());
            b.putString(Param.ITEM_CATEGORY2, "isPurchased: " + product.purchased);
            b.putString(Param.ITEM_CATEGORY3, "isFree: " + product.isPaid());
            firebaseAnalytics.logEvent(
                                    FirebaseAnalytics.Event.VIEW_ITEM, b);

            // Available and not purchased opens the product info, available and purchased but not
            // downloaded starts the download, and paid, unavailable and not downloaded opens the
            // info; every other case, a null product included, falls through to the map.
            if (product.isAvailable()) {
                if (!product.purchased) {
                    host.openProductInfo(product);
                    return;
                }
                if (!product.downloaded) {
                    host.startDownload(product);
                    return;
                }
            } else if (product.isPaid() && !product.downloaded){
                host.openProductInfo(product);
                return;
            }
        }
        // Coords holds [row, column, kind], e.g. [17, 1, 32] for the first outer cell.
        Intent intent = new Intent(host, MapViewActivity.class);
        intent.putExtra("coordinateType", 1);
        intent.putExtra("Coords", new int[]{position.row, position.column, position.kind});
        host.startActivity(intent);
    }
}
