/*
 * Creates and migrates the SQLite schema behind the track store, with four tables: tracks, the
 * points recorded for them, waypoints and images. SQLiteOpenHelper compares DB_VER with the
 * version stored in the database file. It calls onCreate for a new file and onUpgrade when the
 * stored version is lower. Only the step from version 19 to 20 keeps existing rows. Every other
 * upgrade rebuilds the tables empty.
 */
package app.tracks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Passed to SQLiteOpenHelper; raising it is what makes existing databases go through
     * onUpgrade, so a schema change in onCreate alone reaches only new installs.
     */
    private static final int DB_VER = 20;
    
    public DatabaseHelper( Context context ) {
        super( context, "gps_test.db", null, DB_VER );
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL("PRAGMA foreign_keys = ON;");
        
        db.execSQL("CREATE TABLE tracks(" +
                "_id INTEGER primary key autoincrement," +
                "name TEXT," +
                "descr TEXT," +
                "date TEXT," +
                "show INTEGER," +
                "embedded INTEGER," +
                "color INTEGER)");
        // Every point must name a track, and with enforcement on, deleting or renumbering a track
        // row cascades to its points; waypoints and images carry track_id without any reference.
        db.execSQL("CREATE TABLE points(" +
                "_id integer primary key autoincrement not null," +
                "latitude REAL," +
                "longitude REAL," +
                "lonzone INTEGER," +
                "easting REAL," +
                "northing REAL," +
                "altitude REAL," +
                "priority INTEGER," +
                "date TEXT," +
                "track_id INTEGER not null," +
                "FOREIGN KEY(track_id) REFERENCES tracks(_id) ON DELETE CASCADE ON UPDATE CASCADE" +
                ")");
        db.execSQL("CREATE TABLE waypoints(" +
                "_id INTEGER primary key autoincrement," +
                "name TEXT," +
                "descr TEXT," +
                "image INTEGER," +
                "latitude REAL," +
                "longitude REAL," +
                "lonzone INTEGER," +
                "easting REAL," +
                "northing REAL," +
                "altitude REAL," +
                "date TEXT," +
                "show INTEGER," +
                "embedded INTEGER," +
                "track_id INTEGER not null)");
        db.execSQL("CREATE TABLE images(" +
                "_id INTEGER primary key autoincrement," +
                "track_id INTEGER not null," +
                "path TEXT," +
                "latitude REAL," +
                "longitude REAL)");
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Only the exact pair 19 to 20 migrates in place, adding embedded with default 0 so old
        // rows read as not embedded; any other pair, for example 18 to 20, falls through to the
        // rebuild below.
        if (oldVersion == 19 && newVersion == 20) {
            db.execSQL("ALTER TABLE waypoints ADD COLUMN embedded INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE tracks ADD COLUMN embedded INTEGER DEFAULT 0;");
            return;
        }
        
        // The rebuild loses all stored data; the child tables go first, so points are gone before
        // the tracks rows they reference are dropped.
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS points");
        db.execSQL("DROP TABLE IF EXISTS waypoints");
        db.execSQL("DROP TABLE IF EXISTS tracks");
        
        onCreate(db);
    }
}
