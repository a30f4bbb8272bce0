package util;

/**
 * Small helpers for building SQL clauses.
 */
public final class SqlUtil {
    private SqlUtil() {
    }

    /**
     * A where clause comparing a column with a numeric id: clause("track_id=", 5) gives "track_id=5".
     */
    public static String clause(String prefix, long id) {
        // A negative id gives "track_id=-5"; only a number follows prefix.
        return prefix + id;
    }
}
