package render;

import placemark.ArConfig;
import placemark.PlacemarkStyle;

/**
 * The box an AR label is drawn in: it holds the label (content) inset by padding from its top left
 * corner. The box is larger than its content so that the content keeps clear of the marker when the
 * whole box is drawn turned.
 */
public class CalloutBox implements PlacemarkStyle {
    public TextLabel content;
    public float padding;
    public float width;
    public float height;

    public CalloutBox() {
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
        // With no content only an empty, unpainted box is left.
        if (content != null) {
            // The content is drawn unturned at scale 1. width and height are set by the owner, not
            // taken from the content here.
            cfg.drawObject(content, padding, padding, 0, 1);
        }
    }
}
