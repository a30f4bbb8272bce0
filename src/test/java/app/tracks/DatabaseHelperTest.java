/*
 * Builds a schema-19 database by hand, lets DatabaseHelper open it so its upgrade step runs, and
 * reads the single stored track back through the new embedded column.
 */
package app.tracks;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /** The step from schema 19 to 20 keeps the stored tracks and gives them embedded = 0. */
    @Test
    public void upgradeFrom19KeepsTracks() {
        Application app = RuntimeEnvironment.getApplication();
        // The upgrade only runs if this is the file DatabaseHelper opens; otherwise the helper
        // would create a fresh database with no track in it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gps_test.db"), null);
        old.execSQL("CREATE TABLE tracks(_id INTEGER primary key autoincrement, name TEXT, descr TEXT, date TEXT, show INTEGER, color INTEGER)");
        old.execSQL("CREATE TABLE waypoints(_id INTEGER primary key autoincrement, name TEXT, track_id INTEGER not null)");
        ContentValues track = new ContentValues();
        track.put("name", "Monte Rosa");
        old.insert("tracks", null, track);
        // The user version 19 is what makes the helper treat the file as the old schema. Closing
        // it lets the helper reopen it.
        old.setVersion(19);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT name, embedded FROM tracks", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Monte Rosa", c.getString(0));
            // The column added by the upgrade reads 0 for the row that existed before it.
            assertEquals(0, c.getInt(1));
        }
    }
}
