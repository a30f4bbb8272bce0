/*
 * Holds the shared label paint and the three button backgrounds decoded from drawable resources.
 * ProductButton picks green for paid, magenta for available and blue otherwise, and draws the
 * label over it in white 11-pixel fake-bold text. Decoding runs once, in the constructor, so one
 * instance serves every button.
 */
package app.catalog.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.evmerex.tabaccomapp.R;

/** Resources for drawing the buttons. */
public class ButtonResources {
    /* Used for drawing the text inside the buttons */
    public final Paint textPaint = new Paint();

    /* Used for drawing the buttons: */
    public final Bitmap blueBitmap;
    public final Bitmap magentaBitmap;
    public final Bitmap greenBitmap;

    public ButtonResources(Resources resources) {
        textPaint.setTextSize(11f);
        textPaint.setStrokeWidth(3f);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(android.graphics.Color.WHITE);
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setFakeBoldText(true);

        blueBitmap = BitmapFactory.decodeResource(resources, R.drawable.rounded_blue);
        magentaBitmap = BitmapFactory.decodeResource(resources, R.drawable.rounded_magenta);
        greenBitmap = BitmapFactory.decodeResource(resources, R.drawable.rounded_green);
    }
}
