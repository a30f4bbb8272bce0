/*
 * Extends the decode options with the shared drawing assets for catalog tiles: four template
 * bitmaps decoded from resources, four label placements built on three paints, and two region
 * titles read from string resources.
 */
package app.maptiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.evmerex.tabaccomapp.R;

public class TileTemplates extends DecodeOptions {

    public final Bitmap availableBitmap;
    public final Bitmap selectedBitmap;
    public final Bitmap noDataBitmap;
    public final Bitmap unavailableBitmap;
    public final PaintPlacement leftLabel;
    public final PaintPlacement rightLabel;
    public final PaintPlacement whiteLabel;
    public final PaintPlacement blueLabel;
    public final String dolomitesTitle;
    public final String friuliTitle;

    public TileTemplates(Context context) {
        super();
        // The templates decode immutable, unlike the mutable tile options inherited from
        // DecodeOptions, so they cannot be the target of a Canvas such as the one drawLabel
        // creates; decodeResource returns null if a resource cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inMutable = false;
        options.inPreferQualityOverSpeed = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        this.availableBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.template_available, options);
        this.selectedBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.template_available_st, options);
        this.noDataBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.template_nodata, options);
        this.unavailableBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.template_unavailable, options);

        // Paint one is white at size 36, paint two the TabaccoBlue color at 36, and paint three
        // the same blue at 28; all are bold, anti-aliased fill text drawn over existing pixels
        // with SRC_OVER.
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setFakeBoldText(true);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setColor(Color.WHITE);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint1.setTextSize(36);

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setFakeBoldText(true);
        paint2.setColor(context.getResources().getColor(R.color.TabaccoBlue));
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint2.setTextSize(36);

        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setStyle(Paint.Style.FILL);
        paint3.setFakeBoldText(true);
        paint3.setColor(context.getResources().getColor(R.color.TabaccoBlue));
        paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint3.setTextSize(28);

        // Left and right labels share the smaller blue paint and differ only in x, 130 against
        // 155; the white and blue labels sit 5 pixels lower at baseline 265.
        this.leftLabel = new PaintPlacement(paint3, 130, 260);
        this.rightLabel = new PaintPlacement(paint3, 155, 260);
        this.whiteLabel = new PaintPlacement(paint1, 155, 265);
        this.blueLabel = new PaintPlacement(paint2, 155, 265);

        this.dolomitesTitle = context.getResources().getString(R.string.dolomites);
        this.friuliTitle = context.getResources().getString(R.string.friuli);
    }
}
