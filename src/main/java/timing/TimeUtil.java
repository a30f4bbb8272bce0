package timing;

import org.threeten.bp.Instant;

/**
 * Time stamps as they are stored with recorded points and written as GPX time.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * ISO-8601 UTC form of a time in milliseconds since the epoch, e.g. 2021-06-05T08:30:12Z.
     */
    public static String formatTimestamp(long epochMillis) {
        // Non-zero milliseconds appear as a fraction: 1500 gives 1970-01-01T00:00:01.500Z.
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
