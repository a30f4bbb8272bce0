package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps stored with tracks and waypoints and written into GPX files.
 */
public class DateUtil {

    /** The current time as an ISO-8601 UTC string, e.g. 2024-05-01T08:30:00Z (xsd:dateTime). */
    public static String currentTime() {
        // T and Z are quoted literals. Locale.US keeps the digits Western on every device. No
        // milliseconds are written.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without UTC the local time would be written with a Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
