package app.ui;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import u7.i_2;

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
        // Only elapsedNanos changes; the seconds string built next is thrown away and the tag is
        // not used.
        elapsedNanos = System.nanoTime() - startNanos;
        Double.toString((double) elapsedNanos / 1E09);
    }

    /**
     * Short date and time formatter in the default locale and time zone.
     */
    public static final u7.b_2 formatter;

    static {
        // Short style for both the date and the time.
        final i_2 style = i_2.SHORT;
        final u7.c_2 builder = new u7.c_2();
        builder.c(new u7.c_2.j_2(style, style));
        u7.b_2 shortFormatter = builder.p().d(t7.l_2.l);
        final Locale locale = Locale.getDefault();
        // Rebuilt only when the locale differs, which keeps the existing instance otherwise.
        if (!shortFormatter.b.equals(locale)) {
            shortFormatter = new u7.b_2(shortFormatter.a, locale, shortFormatter.c, shortFormatter.d,
                    shortFormatter.e, shortFormatter.f, shortFormatter.g);
        }
        final String zoneId = TimeZone.getDefault().getID();
        final Map<String, String> aliasMap = s7.o_2.j;
        a6.j_2.q(zoneId, "zoneId");
        a6.j_2.q(aliasMap, "aliasMap");
        // The default zone id is replaced by its alias when the map has one, before the zone is
        // created.
        final String alias = aliasMap.get(zoneId);
        final s7.o_2 zone = s7.o_2.h(alias != null ? alias : zoneId);
        // Built once when the class loads, so later changes to the default locale or zone are not
        // picked up.
        formatter = !a6.j_2.j(shortFormatter.g, zone)
                ? new u7.b_2(shortFormatter.a, shortFormatter.b, shortFormatter.c, shortFormatter.d,
                        shortFormatter.e, shortFormatter.f, zone)
                : shortFormatter;
    }
}
