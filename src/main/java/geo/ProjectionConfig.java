package geo;

/**
 * The parameters of the UTM to map pixel projection, as PathBuilder uses them: zone-32 points
 * count their x from offset.easting, zone-33 points from origin.easting shifted by offsetX pixels;
 * y counts from origin.northing. scale and scaleY are metres per pixel.
 */
public class ProjectionConfig {
    public final UtmPoint offset;
    public final UtmPoint origin;
    public final float offsetX;
    public final float scale;
    public final float scaleY;

    /**
     * Geolocator passes minUtm as offset, maxUtm's easting with minUtm's northing as origin, and
     * maxlon + maxlat as offsetX.
     */
    public ProjectionConfig(UtmPoint offset, UtmPoint origin, float offsetX, float scale, float scaleY) {
        this.offset = offset;
        this.origin = origin;
        this.offsetX = offsetX;
        this.scale = scale;
        this.scaleY = scaleY;
    }
}
