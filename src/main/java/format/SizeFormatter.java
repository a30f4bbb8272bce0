/*
 * Divides the byte count by 1024 until it fits a unit, up to TB, then prints it with the given
 * number of decimals in the default locale.
 */
package format;

import java.util.Locale;

/**
 * Renders a size in bytes for people to read, e.g. "12.34 MB".
 */
public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Counts under 1024 print exactly with no decimals, e.g. "512 B"; 1536 with 2 decimals
        // gives "1.50 KB".
        if (unit == 0) {
            return bytes + " " + UNITS[0];
        }
        return String.format(Locale.getDefault(), "%." + decimals + "f %s", value, UNITS[unit]);
    }
}
