package sources;

/**
 * One source of AR places, stored as "name|url|type|display|enabled": the kind of toponym it gives
 * (type, the FilterType's position), how it is shown, and whether the user has it on.
 */
public class DataSourceEntry {

    /**
     * The kinds of toponym, in the order the AR view's icons follow. getType() is the value of the
     * type column of the toponyms table, code() the type column of the important toponyms.
     */
    public enum FilterType {
        CIMA(1),
        RIFUGIO(2),
        PASSO(3),
        ABITATO(4);

        public final int type;

        FilterType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public int code() {
            return type;
        }
    }

    public final String name;
    public final FilterType type;
    public final String display;
    /** Tells two sources apart: the source's name. */
    public final String key;
    public boolean enabled;

    public DataSourceEntry(String name, String type, String display, String enabled) {
        this.name = name;
        // The stored type is a position in FilterType, not its type value: "0" gives CIMA, "2"
        // gives PASSO, whose getType() is 3. A number outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        this.type = FilterType.values()[Integer.parseInt(type.trim())];
        this.display = display;
        this.key = name;
        // Only "true", in any case, enables the source; any other text or null leaves it off.
        this.enabled = Boolean.parseBoolean(enabled);
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
