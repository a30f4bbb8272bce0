/*
 * Holds a shared short date-and-time formatter, built once when the class loads from the default
 * locale and time zone, and two static fields for timing a span with System.nanoTime. Callers
 * format instants with the formatter, which reflects the locale and zone current at class loading.
 */
package app.ui;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.threeten.bp.ZoneId;
import org.threeten.bp.chrono.IsoChronology;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.jdk8.Jdk8Methods;

/**
 * Utility class for time formats.
 */
public final class TimeFormatUtil {

    public static long startNanos;
    public static long elapsedNanos;

    /**
     * Computes the time elapsed since {@link #startNanos}.
     */
    public static void logElapsedTime(final String tag) {
        // startNanos must be set by the caller first; for example, an elapsedNanos of
        // 2_500_000_000 divided by 1E09 is 2.5 seconds.
        elapsedNanos = System.nanoTime() - startNanos;
        Double.toString((double) elapsedNanos / 1E09);
    }

    /**
     * Short date and time formatter in the default locale and time zone.
     */
    public static final DateTimeFormatter formatter;

    static {
        final FormatStyle style = FormatStyle.SHORT;
        final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        // The same style for both parts gives the locale's short pattern for the date and for the
        // time.
        builder.appendLocalized(style, style);
        // Fixes the ISO calendar for the localized pattern.
        DateTimeFormatter shortFormatter = builder.toFormatter().withChronology(IsoChronology.INSTANCE);
        final Locale locale = Locale.getDefault();
        // The with* methods return a new formatter, so the locale is swapped only when it differs.
        if (!shortFormatter.getLocale().equals(locale)) {
            shortFormatter = shortFormatter.withLocale(locale);
        }
        final String zoneId = TimeZone.getDefault().getID();
        final Map<String, String> aliasMap = ZoneId.SHORT_IDS;
        Jdk8Methods.requireNonNull(zoneId, "zoneId");
        Jdk8Methods.requireNonNull(aliasMap, "aliasMap");
        // If the default zone id is a key in ZoneId.SHORT_IDS, its mapped id is used; otherwise
        // the id is passed to ZoneId.of unchanged.
        final String alias = aliasMap.get(zoneId);
        final ZoneId zone = ZoneId.of(alias != null ? alias : zoneId);
        // The zone override lets the formatter print an Instant, which has no date fields of its
        // own; it is applied only when it differs from the formatter's current zone.
        formatter = !Jdk8Methods.equals(shortFormatter.getZone(), zone)
                ? shortFormatter.withZone(zone)
                : shortFormatter;
    }
}
