package app.provider;

import android.database.Cursor;

import com.evmerex.tabaccomapp.augmentedreality.ArPointOfInterest;

import java.util.ArrayList;
import java.util.List;

import app.toponym.NameCursor;
import app.toponym.ToponymCursor;
import net.sqlcipher.database.SQLiteDatabase;
import poi.PointOfInterest;
import sources.DataSourceEntry;

/**
 * Turns the rows of a toponym query into AR places of one kind.
 */
public class ResultProvider {
    public final DataSourceEntry.FilterType type;

    public ResultProvider(DataSourceEntry.FilterType type) {
        this.type = type;
    }

    /**
     * One place per toponym row that has a name (its name in the first language, from the names
     * table), then the important toponyms of names, when given, that are not among them yet. Both
     * cursors are closed.
     */
    public List<PointOfInterest> buildPlaces(ToponymCursor rows, NameCursor names) throws Exception {
        List<PointOfInterest> places = new ArrayList<PointOfInterest>();
        try {
            SQLiteDatabase db = rows.repository.getDatabase();
            // Rows whose toponym has no name in the names table are skipped.
            while (rows.moveToNext()) {
                String name = nameOf(db, rows.getTopId());
                if (name == null) {
                    continue;
                }
                ArPointOfInterest place = new ArPointOfInterest(name, name, rows.getLatitude(),
                        rows.getLongitude(), rows.getAltitude(), rows.getPriority(), type);
                // Duplicates, by ArPointOfInterest equality, are dropped, and the first occurrence
                // is the one kept.
                if (!places.contains(place)) {
                    places.add(place);
                }
            }
        } finally {
            // rows is closed even when reading it fails.
            rows.close();
        }
        // Names are added after all rows, so a place found in both keeps the values read from
        // rows.
        if (names != null) {
            try {
                while (names.moveToNext()) {
                    String name = names.getName();
                    if (name == null) {
                        continue;
                    }
                    ArPointOfInterest place = new ArPointOfInterest(name, name, names.getLatitude(),
                            names.getLongitude(), names.getAltitude(), names.getPriority(), type);
                    if (!places.contains(place)) {
                        places.add(place);
                    }
                }
            } finally {
                names.close();
            }
        }
        return places;
    }

    /**
     * The toponym's name with the lowest lang_id, or null when it has none.
     */
    public static String nameOf(SQLiteDatabase db, int topId) {
        // Ordering by lang_id with a limit of 1 reads only the lowest-language name. The cursor is
        // closed whatever happens.
        Cursor cursor = db.query("names", new String[]{"name"}, "top_id=?",
                new String[]{String.valueOf(topId)}, null, null, "lang_id ASC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
