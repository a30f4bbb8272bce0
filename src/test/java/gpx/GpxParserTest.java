/*
 * Runs GpxParser over short GPX strings and checks the tracks and waypoints it appends to two
 * lists: route names, how missing or zoned times are filled in and turned into UTC, and which
 * points and icon types are dropped or reset. JUnit makes a new instance for each test, so the
 * lists start empty and index 0 is always the first item that test's parse produced.
 */
package gpx;

import android.app.Application;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

import app.touch.Waypoint;
import tracking.TrackSession;

import static org.junit.Assert.assertEquals;

/**
 * Robolectric supplies a working android.util.Xml pull parser on the JVM, which parse relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpxParserTest {

    private final ArrayList<TrackSession> tracks = new ArrayList<>();
    private final ArrayList<Waypoint> waypoints = new ArrayList<>();

    /** Parses as GPXImportActivity does: namespaces off, parser on the root element. */
    private void parse(String body) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new StringReader(body));
        // nextTag moves past the start of the document to the gpx start tag, so GpxParser.parse
        // receives a parser already positioned on the root element.
        p.nextTag();
        GpxParser.parse(p, tracks, waypoints);
    }

    /** GPX 1.0: a route becomes a track; untimed items take the document time. */
    @Test
    public void gpx10RouteTakesDocumentTime() throws Exception {
        // The route name has spaces around it and must come back trimmed; the second rtept has no
        // time, and the waypoint has no time either, so both take the document-level time, as does
        // the route's date.
        parse("<gpx version=\"1.0\"><time>2022-05-01T06:00:00Z</time>"
                + "<rte><name> Alta Via 1 </name><rtept lat=\"46.6\" lon=\"12.0\"><ele>2000</ele></rtept>"
                + "<rtept lat=\"46.61\" lon=\"12.01\"/></rte>"
                + "<wpt lat=\"46.5\" lon=\"12.1\"/></gpx>");
        TrackSession route = tracks.get(0);
        assertEquals("Alta Via 1", route.name);
        assertEquals(2, route.points.size());
        assertEquals(2000f, route.points.get(0).altitude, 0);
        assertEquals("2022-05-01T06:00:00Z", route.date);
        assertEquals("2022-05-01T06:00:00Z", route.points.get(1).date);
        assertEquals("2022-05-01T06:00:00Z", waypoints.get(0).date);
    }

    /** Times with an offset or without a zone are stored as UTC; an unreadable time takes the track's date. */
    @Test
    public void timesStoredAsUtc() throws Exception {
        // Worked through: 09:00+02:00 becomes 07:00Z, which also becomes the track's date; 07:30
        // has no zone and is kept as 07:30Z; "yesterday" cannot be read and falls back to the
        // track date, 07:00Z.
        parse("<gpx><trk><trkseg>"
                + "<trkpt lat=\"46\" lon=\"11\"><time>2023-08-10T09:00:00+02:00</time></trkpt>"
                + "<trkpt lat=\"46\" lon=\"11\"><time>2023-08-10T07:30:00</time></trkpt>"
                + "<trkpt lat=\"46\" lon=\"11\"><time>yesterday</time></trkpt></trkseg></trk></gpx>");
        TrackSession t = tracks.get(0);
        assertEquals("2023-08-10T07:00:00Z", t.date);
        assertEquals("2023-08-10T07:30:00Z", t.points.get(1).date);
        assertEquals("2023-08-10T07:00:00Z", t.points.get(2).date);
    }

    /** Points and waypoints without coordinates are dropped; an icon type outside 0..21 becomes 0. */
    @Test
    public void badCoordinatesAndTypesDropped() throws Exception {
        // The first wpt has no lat and is dropped, so A is index 0 and B is index 1. A's type 25
        // is reset to 0, and B keeps 21 even though another extension comes first. With namespaces
        // off, x:other needs no declaration. The trkpt with lat "x" is dropped, which leaves one
        // point.
        parse("<gpx xmlns:tm=\"TABACCOmapp\"><wpt lon=\"11\"><name>no lat</name></wpt>"
                + "<wpt lat=\"46\" lon=\"11\"><name>A</name><extensions><tm:type>25</tm:type></extensions></wpt>"
                + "<wpt lat=\"46\" lon=\"11\"><name>B</name><extensions><x:other>3</x:other><tm:type>21</tm:type></extensions></wpt>"
                + "<trk><trkseg><trkpt lat=\"x\" lon=\"11\"/><trkpt lat=\"46\" lon=\"11\"/></trkseg></trk></gpx>");
        assertEquals(2, waypoints.size());
        assertEquals(0, waypoints.get(0).image);
        assertEquals(21, waypoints.get(1).image);
        assertEquals(1, tracks.get(0).points.size());
    }
}
