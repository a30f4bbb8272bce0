/*
 * Measures the text once, in the constructor, through the drawing context: it sets the font size,
 * then takes padding (half the ascent) and line height (ascent plus descent). It then wraps the
 * text and derives width and height from the lines. apply repaints from (0, 0) at the same font
 * size, so the drawing matches the stored measurements.
 */
package render;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import placemark.ArConfig;
import placemark.PlacemarkStyle;

/**
 * A block of text wrapped into lines no wider than maxWidth, on a filled background with a thin
 * border. style is the text colour, background the fill colour.
 */
public class TextLabel implements PlacemarkStyle {
    public final String text;
    public final float fontSize;
    public final float maxWidth;
    public final boolean underline;
    public final List<String> lines = new ArrayList<String>();
    public final float padding;
    public float lineHeight;
    public float width;
    public float height;
    public int style = Color.BLACK;
    public int background = Color.WHITE;
    public int border = Color.argb(160, 0, 0, 0);

    public TextLabel(String text, float fontSize, float maxWidth, ArConfig cfg, boolean underline) {
        this.text = text;
        this.fontSize = fontSize;
        this.maxWidth = maxWidth;
        this.underline = underline;
        // Ascent, descent and text widths are read after the label's font size is set.
        cfg.setFontSize(fontSize);
        this.padding = cfg.getTextAsc() / 2;
        this.lineHeight = cfg.getTextAsc() + cfg.getTextDesc();
        // wrap uses padding for the width, so padding has to be set before this call.
        wrap(cfg);
        // For example, 3 lines with lineHeight 20 and padding 6 give a height of 3 * 20 + 12 = 72.
        this.height = lines.size() * lineHeight + padding * 2;
    }

    /**
     * Breaks the text at spaces so that each line fits maxWidth; a single word wider than that
     * gets a line of its own.
     */
    public final void wrap(ArConfig cfg) {
        float widest = 0;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The line.length() > 0 test puts a first word on the line even when it alone is wider
            // than maxWidth.
            if (line.length() > 0 && cfg.getTextWidth(candidate) > maxWidth) {
                lines.add(line.toString());
                widest = Math.max(widest, cfg.getTextWidth(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // The last line is never added inside the loop. Empty text ends up as one empty line.
        lines.add(line.toString());
        widest = Math.max(widest, cfg.getTextWidth(line.toString()));
        this.width = widest + padding * 2;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void apply(ArConfig cfg) {
        cfg.setFontSize(fontSize);
        cfg.setFill(true);
        cfg.setColor(background);
        // The background is filled first, then the border is stroked over the same rectangle.
        cfg.paintRect(0, 0, width, height);
        cfg.setFill(false);
        cfg.setColor(border);
        cfg.paintRect(0, 0, width, height);
        cfg.setFill(true);
        cfg.setColor(style);
        float ascent = cfg.getTextAsc();
        for (int i = 0; i < lines.size(); i++) {
            // Baselines move down by lineHeight. For example, with padding 6, lineHeight 20 and
            // ascent 12, the second line is drawn at y = 6 + 20 + 12 = 38.
            cfg.paintText(padding, padding + lineHeight * i + ascent, lines.get(i), underline);
        }
    }
}
