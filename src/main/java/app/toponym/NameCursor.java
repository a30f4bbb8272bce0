/*
 * Wraps a cursor over toponym rows and reads its name, altitude, priority, latitude and longitude
 * columns by name, caching each column index after its first lookup. Each getter reads the current
 * row, so the caller moves the cursor first, as ResultProvider.buildPlaces does.
 */
package app.toponym;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Rows of the important toponyms (ToponymDatabaseOpener.COLUMN_NAMES), with column indices looked
 * up on first use.
 */
public class NameCursor extends CursorWrapper {
    /**
     * -1 means the index has not been looked up yet; getColumnIndexOrThrow throws for a missing
     * column, so once set, an index is never -1 again.
     */
    public int nameIndex = -1;
    public int altitudeIndex = -1;
    public int priorityIndex = -1;
    public int latitudeIndex = -1;
    public int longitudeIndex = -1;

    public NameCursor(Cursor cursor) {
        super(cursor);
    }

    public String getName() {
        if (nameIndex == -1) {
            nameIndex = getColumnIndexOrThrow("name");
        }
        return getString(nameIndex);
    }

    public double getAltitude() {
        if (altitudeIndex == -1) {
            altitudeIndex = getColumnIndexOrThrow("altitude");
        }
        return getDouble(altitudeIndex);
    }

    public int getPriority() {
        if (priorityIndex == -1) {
            priorityIndex = getColumnIndexOrThrow("priority");
        }
        return getInt(priorityIndex);
    }

    public double getLatitude() {
        if (latitudeIndex == -1) {
            latitudeIndex = getColumnIndexOrThrow("latitude");
        }
        return getDouble(latitudeIndex);
    }

    public double getLongitude() {
        if (longitudeIndex == -1) {
            longitudeIndex = getColumnIndexOrThrow("longitude");
        }
        return getDouble(longitudeIndex);
    }
}
