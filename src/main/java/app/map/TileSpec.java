/*
 * Describes one layer of a tiled map: its overall size, its tile size and a NameMapper for its
 * bounds. Layers sort by a coarse area key, while equality and hash use only the exact width and
 * height, so two layers can compare as equal in order yet differ under equals.
 */
package app.map;

import app.maptiles.NameMapper;

public class TileSpec implements Comparable {

    public final ZoomController model;

    /** Width of the layer. */
    public final int width;

    /** Height of the layer. */
    public final int height;

    /** Width of a tile. */
    public final int tileWidth;

    /** Height of a tile. */
    public final int tileHeight;

    /**
     * Area in whole thousands per side, with integer division, e.g. 2500 by 4000 gives 2 * 4 = 8;
     * any side under 1000 makes it 0.
     */
    public final int sortKey;

    public final NameMapper bounds;

    public TileSpec(final ZoomController model, final int width, final int height,
                    final int tileWidth, final int tileHeight, final NameMapper bounds) {
        this.model = model;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        final int tilesY = height / tileHeight;
        int tilesX = width / tileWidth;
        this.sortKey = ((width / 1000) * (height / 1000));
        this.bounds = bounds;
    }

    public int compareTo(final Object o) {
        final TileSpec other = (TileSpec) o;
        // Ascending by sortKey; the difference cannot overflow because each key is a product of
        // sizes divided by 1000.
        return this.sortKey - other.sortKey;
    }

    @Override
    public boolean equals(final Object o) {
        return (o instanceof TileSpec) &&
            ((TileSpec) o).width == this.width && ((TileSpec) o).height == this.height;
    }

    @Override
    public int hashCode() {
        // Mixes the bit patterns of width and height, the same fields equals compares, so equal
        // layers get equal hashes.
        final long d = Double.doubleToLongBits(this.width) * 43L + Double.doubleToLongBits(this.height) * 47L;
        return (int) d ^ (int) (d >> 32);
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("(w=");
        b.append(this.width);
        b.append(", h=");
        b.append(this.height);
        b.append(", p=");
        // Appending a null String writes the text "null", so the result reads like "(w=2500,
        // h=4000, p=null)".
        b.append((String) null);
        b.append(')');
        return b.toString();
    }
}
