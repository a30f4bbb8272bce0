package placemark;

/**
 * Something the AR drawing context can paint as one block (see {@link ArConfig#drawObject}): it
 * knows its size and paints itself from (0, 0).
 */
public interface PlacemarkStyle {

    /**
     * Paints from (0, 0) in the canvas's current transform, within getWidth() by getHeight().
     */
    void apply(ArConfig config);

    float getWidth();

    float getHeight();
}
