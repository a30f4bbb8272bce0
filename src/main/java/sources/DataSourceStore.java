package sources;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The AR data sources kept in their own SharedPreferences file, one "DataSource" + i key each,
 * numbered from 0 without gaps.
 */
public class DataSourceStore {
    public static final String PREFS_NAME = "DataSources";
    public static final String KEY_PREFIX = "DataSource";

    public static DataSourceStore instance;

    public final Context context;
    public final SharedPreferences preferences;

    public DataSourceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Number of stored sources: the keys DataSource0, DataSource1, ... up to the first missing one.
     */
    public int getCount() {
        int count = 0;
        // Counting stops at the first missing index, so a source stored after a gap is never
        // counted.
        while (preferences.contains(KEY_PREFIX + count)) {
            count++;
        }
        return count;
    }

    /**
     * The '|'-separated fields of source i; a missing source gives one empty field.
     */
    public String[] getSource(int i) {
        // The limit -1 keeps trailing empty fields: "a|b||" gives four fields, not two.
        return preferences.getString(KEY_PREFIX + i, "").split("\\|", -1);
    }
}
