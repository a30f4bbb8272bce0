package gpx;

import app.touch.Waypoint;
import tracking.TrackPoint;
import tracking.TrackSession;
import util.DateUtil;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a GPX document (1.0 or 1.1) into tracks and waypoints, as GPXImportActivity stores them.
 * Each trk (and each rte) becomes a TrackSession with its points; each wpt becomes a Waypoint whose
 * icon comes from the app's own extension element tm:type. Times are kept as ISO-8601 UTC; an item
 * without a time takes the document's metadata time, or else the time of the import.
 */
public final class GpxParser {
    /** Highest waypoint icon index. */
    private static final int MAX_WAYPOINT_TYPE = 21;

    /**
     * Static methods only; the class is never instantiated.
     */
    private GpxParser() {
    }

    /**
     * @param p parser standing on the root element, namespace processing off (element names come
     *          with their prefix, e.g. "tm:type")
     */
    public static void parse(XmlPullParser p, ArrayList<TrackSession> tracks, ArrayList<Waypoint> waypoints)
            throws XmlPullParserException, IOException {
        // Throws unless the parser stands on a start tag. The root name is not checked.
        p.require(XmlPullParser.START_TAG, null, null);
        String documentTime = null;
        // Items are collected apart and handed to the caller only after the whole document is
        // read. An exception thus adds nothing to tracks or waypoints, and metadata after the
        // items still dates them.
        ArrayList<TrackSession> newTracks = new ArrayList<>();
        ArrayList<Waypoint> newWaypoints = new ArrayList<>();
        final int rootDepth = p.getDepth();
        while (next(p, rootDepth)) {
            // End tags and text between the children are passed over.
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if ("metadata".equals(tag)) {
                // A later metadata or time element overwrites an earlier document time.
                documentTime = readMetadataTime(p);
            } else if ("time".equals(tag)) {
                // GPX 1.0 keeps the document time directly under gpx
                documentTime = isoTime(readText(p));
            } else if ("trk".equals(tag)) {
                newTracks.add(readTrack(p, "trkpt"));
            } else if ("rte".equals(tag)) {
                newTracks.add(readTrack(p, "rtept"));
            } else if ("wpt".equals(tag)) {
                Waypoint wp = readWaypoint(p);
                if (wp != null) {
                    newWaypoints.add(wp);
                }
            } else {
                // Unknown elements are skipped with all their content.
                skip(p);
            }
        }

        // The time of the import is taken once and shared by every undated item of this document.
        String fallbackTime = documentTime != null ? documentTime : DateUtil.currentTime();
        for (TrackSession track : newTracks) {
            // The track is dated before its points, so undated points take the track's date, which
            // is its first timed point or else the fallback.
            if (track.date == null) {
                track.date = fallbackTime;
            }
            for (TrackPoint point : track.points) {
                if (point.date == null) {
                    point.date = track.date;
                }
            }
            tracks.add(track);
        }
        for (Waypoint wp : newWaypoints) {
            if (wp.date == null) {
                wp.date = fallbackTime;
            }
            waypoints.add(wp);
        }
    }

    /** A trk or rte: name, desc and the points (in trkseg for tracks, directly for routes). */
    private static TrackSession readTrack(XmlPullParser p, String pointTag)
            throws XmlPullParserException, IOException {
        TrackSession track = new TrackSession("");
        // colour index of the track line; GPX carries none
        track.color = 0;
        // Depth of the trk or rte start tag; the loop ends on its end tag.
        final int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if ("name".equals(tag)) {
                track.name = readText(p).trim();
            } else if ("desc".equals(tag)) {
                track.notes = readText(p).trim();
            } else if ("trkseg".equals(tag)) {
                // The points of all trkseg elements go into one list, in document order.
                final int segDepth = p.getDepth();
                while (next(p, segDepth)) {
                    if (p.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (pointTag.equals(p.getName())) {
                        addPoint(p, track);
                    } else {
                        skip(p);
                    }
                }
            } else if (pointTag.equals(tag)) {
                // Points directly under the element are read too, which is how routes hold their
                // rtept.
                addPoint(p, track);
            } else {
                skip(p);
            }
        }
        // the track is dated by its first timed point
        for (TrackPoint point : track.points) {
            if (point.date != null) {
                track.date = point.date;
                break;
            }
        }
        return track;
    }

    private static void addPoint(XmlPullParser p, TrackSession track) throws XmlPullParserException, IOException {
        // Attributes are read while the parser still stands on the start tag, before next moves
        // off it.
        float[] latLon = readLatLon(p);
        // A point without ele, or with an unreadable one, gets elevation 0.
        float elevation = 0;
        String time = null;
        final int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if ("ele".equals(tag)) {
                elevation = parseFloat(readText(p), 0);
            } else if ("time".equals(tag)) {
                time = isoTime(readText(p));
            } else {
                skip(p);
            }
        }
        // A point without usable coordinates is still read to its end tag, so the parser stays in
        // step, but it is dropped.
        if (latLon != null) {
            track.points.add(new TrackPoint(latLon[0], latLon[1], elevation, time));
        }
    }

    /** A wpt, or null when its coordinates are missing or not numbers. */
    private static Waypoint readWaypoint(XmlPullParser p) throws XmlPullParserException, IOException {
        // Read before the loop, while still on the start tag.
        float[] latLon = readLatLon(p);
        Waypoint wp = new Waypoint();
        wp.name = "";
        wp.descr = "";
        wp.visible = true;
        wp.embedded = false;
        final int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if ("ele".equals(tag)) {
                wp.altitude = parseFloat(readText(p), 0);
            } else if ("time".equals(tag)) {
                wp.date = isoTime(readText(p));
            } else if ("name".equals(tag)) {
                wp.name = readText(p).trim();
            } else if ("desc".equals(tag)) {
                wp.descr = readText(p).trim();
            } else if ("extensions".equals(tag)) {
                final int extDepth = p.getDepth();
                while (next(p, extDepth)) {
                    if (p.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String ext = p.getName();
                    // With namespaces off, any prefix matches, such as tm:type or x:type. A bare
                    // "type" does not.
                    if (ext.endsWith(":type")) {
                        // "7.9" gives 7. Text that is not a number, or a value outside 0 ...
                        // MAX_WAYPOINT_TYPE, gives icon 0.
                        int type = (int) parseFloat(readText(p), 0);
                        wp.image = (type < 0 || type > MAX_WAYPOINT_TYPE) ? 0 : type;
                    } else {
                        skip(p);
                    }
                }
            } else {
                skip(p);
            }
        }
        // Returns only after reading the children, so the parser stands on the wpt end tag even
        // for a dropped waypoint.
        if (latLon == null) {
            return null;
        }
        wp.latitude = latLon[0];
        wp.longitude = latLon[1];
        return wp;
    }

    private static String readMetadataTime(XmlPullParser p) throws XmlPullParserException, IOException {
        String time = null;
        final int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("time".equals(p.getName())) {
                time = isoTime(readText(p));
            } else {
                skip(p);
            }
        }
        return time;
    }

    private static float[] readLatLon(XmlPullParser p) {
        // A missing attribute parses to NaN and makes the position unusable.
        float lat = parseFloat(p.getAttributeValue(null, "lat"), Float.NaN);
        float lon = parseFloat(p.getAttributeValue(null, "lon"), Float.NaN);
        if (Float.isNaN(lat) || Float.isNaN(lon)) {
            return null;
        }
        return new float[] {lat, lon};
    }

    private static float parseFloat(String text, float fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The time as ISO-8601 UTC (e.g. 2021-06-05T08:30:12Z), or null when it cannot be read. */
    static String isoTime(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        try {
            // Takes the Z form, e.g. 2021-06-05T08:30:12Z, and gives the same form back.
            return Instant.parse(text).toString();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // An offset time is moved to UTC: 2021-06-05T10:30:12+02:00 becomes
            // 2021-06-05T08:30:12Z.
            return OffsetDateTime.parse(text).toInstant().toString();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // a time without zone is taken as UTC, as GPX prescribes
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toString();
        } catch (DateTimeParseException ignored) {
        }
        // An unreadable time counts as missing, so the item falls back to the track, document or
        // import time.
        return null;
    }

    /**
     * Moves to the next event inside the element that started at depth; false once its end tag is
     * reached.
     */
    private static boolean next(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
        int event = p.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            // The document's end stops every loop, however deep.
            return false;
        }
        // XmlPullParser reports an end tag at the depth of its start tag, so equal depth means
        // this element has ended. Nested end tags are deeper.
        return !(event == XmlPullParser.END_TAG && p.getDepth() == depth);
    }

    /** All text inside the current element (nested elements included); ends on its end tag. */
    private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Taken on the start tag. Text of nested elements is appended in order.
        final int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        return text.toString();
    }

    /** Skips the current element with everything inside it. */
    private static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
        // Must be called on a start tag. It ends on the matching end tag, so the caller's loop
        // goes on with the next sibling.
        final int depth = p.getDepth();
        while (next(p, depth)) {
            // nothing to keep
        }
    }
}
