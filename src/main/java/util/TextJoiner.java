package util;

/**
 * Joins strings into one, without separators.
 */
public class TextJoiner {

    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // A null part appends the text "null"; no parts give "".
            builder.append(part);
        }
        return builder.toString();
    }
}
