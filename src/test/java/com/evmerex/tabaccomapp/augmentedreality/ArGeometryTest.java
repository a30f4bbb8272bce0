package com.evmerex.tabaccomapp.augmentedreality;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;

import com.evmerex.tabaccomapp.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.arview.ToponymDatabase;
import app.provider.ProviderRegistry;
import ar.brasalor.QueryManager;
import geometry.camera.VirtualCamera;
import placemark.ArConfig;
import poi.PointOfInterest;
import sources.DataSourceEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ArGeometryTest extends AppTestBase {

    private static Location at(double lat, double lon, double alt) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        return l;
    }

    /**
     * Every place is seen from the same viewer position the activity test uses, and is projected
     * with camera offsets 0, 0.
     */
    private static ArPointOfInterest placed(double lat, double lon, double alt, VirtualCamera camera) {
        ArPointOfInterest place = new ArPointOfInterest("P", "P", lat, lon, alt, 1, DataSourceEntry.FilterType.CIMA);
        place.onLocationChanged(at(46.4880, 11.8120, 2239));
        place.projectToScreen(camera, 0, 0);
        return place;
    }

    /** The range buttons' bands meet at 5, 10 and 20 km, each boundary in the farther band. */
    @Test
    public void rangesMeetAt5And10And20Km() {
        // Each band includes its lower bound and excludes its upper bound.
        assertTrue(ARState.Range.NEAR.contains(0) && ARState.Range.NEAR.contains(4999.9));
        assertFalse(ARState.Range.NEAR.contains(5000));
        assertTrue(ARState.Range.MEDIUM.contains(5000) && ARState.Range.MEDIUM.contains(9999.9));
        assertFalse(ARState.Range.MEDIUM.contains(10000));
        assertTrue(ARState.Range.FAR.contains(10000) && ARState.Range.FAR.contains(19999.9));
        assertFalse(ARState.Range.FAR.contains(20000));
        assertTrue(ARState.Range.INFINITE.contains(20000) && ARState.Range.INFINITE.contains(500000));
    }

    /** With the camera facing north, bearing places a label left/right and elevation above/below the centre. */
    @Test
    public void bearingAndElevationPlaceTheLabel() {
        VirtualCamera camera = new VirtualCamera(800, 480);
        // 10 km north, 1 km east, 1000 m higher: right of centre and above it by focalLength * 0.1
        ArPointOfInterest peak = placed(46.4880 + 0.09, 11.8120 + 0.013, 3239, camera);
        assertTrue(peak.inView);
        // 0.013° of longitude at 46.5° is about 996 m, and 0.09° of latitude is about 10 km, so
        // the ratio is near 0.0997. The 3 px tolerance absorbs the small difference.
        assertEquals(400 + camera.focalLength * 0.0997, peak.projectedPos.x, 3);
        assertEquals(240 - camera.focalLength * 0.1, peak.projectedPos.y, 3);
        // same bearing, 500 m lower: below the centre
        assertTrue(placed(46.4880 + 0.09, 11.8120, 1739, camera).projectedPos.y > 240);
        // behind the viewer: not drawn
        assertFalse(placed(46.4880 - 0.09, 11.8120, 3239, camera).inView);
    }

    /** A distance set twice before the next frame (fixes faster than frames) still gets its label drawn. */
    @Test
    public void labelFollowsDistanceSetTwiceBetweenFrames() {
        ArConfig config = new ArConfig();
        config.canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        config.width = 800;
        ArPointOfInterest peak = placed(46.4880 + 0.09, 11.8120, 3239, new VirtualCamera(800, 480));
        // 870 m is under 1 km, so the label is in metres; 12000 below is in km. Only the unit is
        // checked, because the digits depend on the platform's formatter.
        peak.setDistance(870);
        peak.setDistance(870);
        peak.draw(config);
        assertTrue(peak.labelString, peak.labelString.matches("P \\(.+m\\)") && !peak.labelString.endsWith("km)"));
        peak.setDistance(12000);
        peak.setDistance(12000);
        peak.draw(config);
        assertTrue(peak.labelString, peak.labelString.matches("P \\(.+km\\)"));
    }

    /** Near the 12th meridian the query box spans UTM zones 32 and 33 and finds passes on both sides. */
    @Test
    public void queryBoxCrossesUtmZoneBorder() throws Exception {
        // Waits up to 250 × 20 ms = 5 s for app.storage, which loads in the background and is
        // needed for the query.
        for (int i = 0; i < 250 && app.storage == null; i++) {
            Thread.sleep(20);
        }
        // 11.99°E is only 0.01° (about 0.8 km) west of 12°E, the edge between zones 32 and 33. A
        // 20 km box reaches across that edge, so both rects are filled.
        RectF[] boxes = QueryManager.getBoundingRects(at(46.52, 11.99, 2000), 20000f);
        assertNotNull(boxes[0]);
        assertNotNull(boxes[1]);
        DataSourceEntry passes = new DataSourceEntry("Passes", "2", "PASSO", "true");
        List<String> names = new ArrayList<>();
        for (PointOfInterest p : ProviderRegistry.getInstance().getProvider(passes)
                .buildPlaces(((ToponymDatabase) app.storage).queryByZone(passes.type, boxes, 1, 2), null)) {
            names.add(p.getName());
        }
        assertTrue(names.toString(), names.contains("Passo Falzarego") && names.contains("Passo Giau"));
        // A pass outside the box must stay out of the results.
        assertTrue(names.toString(), names.contains("Passo Campolongo") && !names.contains("Passo Rolle"));
    }
}
