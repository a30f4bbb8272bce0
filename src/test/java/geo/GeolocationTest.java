package geo;

import android.graphics.Point;

import com.evmerex.tabaccomapp.AppTestBase;

import org.junit.Test;

import app.maptiles.TabaccoNameMapper;
import mapview.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** WGS84 to UTM against reference values (Krüger series to n^6), and UTM to map pixels between the map's corners. */
public class GeolocationTest extends AppTestBase {

    /** The corners and scale the map screen passes to enableGeolocator: zone 32 from the west corner, zone 33 from x 64000 + 16000. */
    private static Geolocator mapScreen() {
        // Pixels are 2.5 m; the negative y scale puts north up. The zone-33 corner lands at x
        // 64000 + 16000 = 80000.
        return new Geolocator(new UtmPoint(575000.70f, 5239999.0f, 32), new UtmPoint(265000.70f, 5239999.0f, 33),
                2.5f, -2.5f, 64000, 16000, null);
    }

    private static void assertUtm(double lat, double lon, int zone, double easting, double northing) {
        UtmPoint utm = CoordinateConverter.toUtm(lat, lon);
        assertEquals(zone, utm.zone);
        assertEquals(easting, utm.easting, 1.0);
        assertEquals(northing, utm.northing, 1.0);
    }

    /** Latitude/longitude give the reference UTM position, in the zone of the longitude, south with the false northing. */
    @Test
    public void latLonToUtmMatchesReferencePoints() {
        // 9° E is the central meridian of zone 32, so the easting is exactly the 500000 m false
        // easting.
        assertUtm(45.0, 9.0, 32, 500000.0, 4982950.40);
        assertUtm(46.5, 11.35, 32, 680317.35, 5152286.45);
        assertUtm(46.2, 13.0, 33, 345695.56, 5118213.43);
        // South of the equator the northing includes the 10000000 m false northing.
        assertUtm(-33.9, 18.4, 34, 259583.22, 6245888.05);
    }

    /** The 12° E meridian is the border of zones 32 and 33: the same place is counted from either zone's meridian. */
    @Test
    public void zoneBorderAtTwelveDegreesEast() {
        // Places about 80 m apart get eastings some 460 km apart, each measured from its own
        // zone's meridian.
        assertUtm(46.5, 11.999, 32, 730113.55, 5153973.77);
        assertUtm(46.5, 12.0, 33, 269809.73, 5153976.69);
    }

    /** UTM positions become map pixels at 2.5 m a pixel, north up, each zone from its own corner. */
    @Test
    public void utmToMapPixelsBetweenTheCorners() {
        Geolocator g = mapScreen();
        assertEquals(new Point(0, 0), g.toPoint(new UtmPoint(575000.70f, 5239999.0f, 32)));
        assertEquals(new Point(80000, 0), g.toPoint(new UtmPoint(265000.70f, 5239999.0f, 33)));
        // (680317.35 − 575000.70) / 2.5 = 42126.7 gives 42126, so the fraction is dropped.
        // (5239999 − 5152286.45) / 2.5 = 35085.
        assertEquals(new Point(42126, 35085), g.toPoint(new UtmPoint(680317.35f, 5152286.45f, 32)));
    }

    /** The catalog map forces zone 32: a place east of 12° E is still projected from the zone-32 meridian. */
    @Test
    public void catalogProjectionForcesTheZone() {
        MapView catalog = new MapView(app, 1, 0.1, 1.5, app);
        catalog.enableGeolocator(new UtmPoint(500000f, 5000000f, 32), null, 1f, -1f, 0, 0);
        // 12.5° E lies in zone 33 but is projected from 9° E, giving easting 768553. At scale 1, x
        // = easting − 500000 and y = 5000000 − northing.
        Point p = catalog.latLonToUtm(46.5, 12.5, 32);
        assertEquals(768553.02 - 500000, p.x, 2);
        assertEquals(5000000 - 5155556.86, p.y, 2);
    }

    /** A point in a zone the map does not cover, or not a number, is refused and the map does not move. */
    @Test
    public void pointOutsideTheMapIsRefused() {
        Geolocator g = mapScreen();
        // 5.9° E is in zone 31, which neither corner covers.
        assertThrows(IllegalArgumentException.class, () -> g.toPoint(CoordinateConverter.toUtm(46.5, 5.9)));
        assertThrows(IllegalArgumentException.class, () -> g.toPoint(new UtmPoint(Float.NaN, 5200000f, 32)));

        MapView map = new MapView(app, 1, 0.1, 1.5, app);
        map.addItem(172000, 92000, 400, 400, new TabaccoNameMapper());
        map.setScale(1.0);
        map.enableGeolocator(g.minUtm, g.maxUtm, 2.5f, -2.5f, 64000, 16000);
        assertTrue(map.centerOn(46.5, 11.35));
        Point centre = new Point(map.centerPoint);
        // A refused point returns false and leaves centerPoint as it was.
        assertFalse(map.centerOn(46.5, 5.9));
        assertEquals(centre, map.centerPoint);
    }
}
