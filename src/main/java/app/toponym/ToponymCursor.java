/*
 * Wraps an SQLCipher cursor over toponym rows and offers typed getters for its columns. Each
 * getter looks up its column position on first use and caches it, with -1 meaning the column has
 * not been looked up yet.
 */
package app.toponym;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

public class ToponymCursor extends CursorWrapper {
    public int topIdIndex;
    public int latitudeIndex;
    public int longitudeIndex;
    public int altitudeIndex;
    public int priorityIndex;
    /**
     * Dropped on close so the cursor no longer refers to the repository afterwards.
     */
    public ToponymRepository repository;

    public ToponymCursor(Cursor cursor, ToponymRepository repository)
    {
        super(cursor);
        this.topIdIndex = -1;
        this.latitudeIndex = -1;
        this.longitudeIndex = -1;
        this.altitudeIndex = -1;
        this.priorityIndex = -1;
        this.repository = repository;
        return;
    }

    public double getLongitude()
    {
        if (this.longitudeIndex == -1) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select
            // this column.
            this.longitudeIndex = this.getColumnIndexOrThrow("longitude");
        }
        // Reads from the current row, so the cursor must already be positioned on one.
        return this.getDouble(this.longitudeIndex);
    }

    public int getTopId()
    {
        if (this.topIdIndex == -1) {
            // Unlike the other getters, getColumnIndex returns -1 instead of throwing for an
            // absent column, which leaves the cache at its not-yet-looked-up value.
            this.topIdIndex = this.getColumnIndex("top_id");
        }
        return this.getInt(this.topIdIndex);
    }

    @Override
    public void close()
    {
        this.repository = null;
        super.close();
        return;
    }

    public double getLatitude()
    {
        if (this.latitudeIndex == -1) {
            this.latitudeIndex = this.getColumnIndexOrThrow("latitude");
        }
        return this.getDouble(this.latitudeIndex);
    }

    public double getAltitude()
    {
        if (this.altitudeIndex == -1) {
            this.altitudeIndex = this.getColumnIndexOrThrow("altitude");
        }
        return this.getDouble(this.altitudeIndex);
    }

    public int getPriority()
    {
        if (this.priorityIndex == -1) {
            this.priorityIndex = this.getColumnIndexOrThrow("priority");
        }
        return this.getInt(this.priorityIndex);
    }
}
