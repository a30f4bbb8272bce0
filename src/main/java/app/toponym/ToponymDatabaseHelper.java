/*
 * Manages the encrypted toponym database as one process-wide SQLCipher handle held in static
 * fields. The constructor loads the native libraries and records the path. copyDatabase writes a
 * stream over that path, and openDatabase opens the file, adds and fills the name_unaccented
 * column when it is missing, then leaves the handle read-only. replaceDatabase chains these steps
 * to swap in a new file and record its version. The busy flag is raised while the file is being
 * replaced or migrated and lowered once it is usable.
 */
package app.toponym;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evmerex.tabaccomapp.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import text.ToponymUtils;

import reporting.ErrorReporter;

import app.ui.TimeFormatUtil;
import app.ui.BaseTrackApplication;

public class ToponymDatabaseHelper extends SQLiteOpenHelper {
    public static Context appContext;
    public static SQLiteDatabase database;
    /**
     * Static and unsynchronized; true from class load until the first constructor finishes.
     */
    public static boolean busy;
    public static String dbPath;

    static {
        ToponymDatabaseHelper.busy = true;
    }

    public ToponymDatabaseHelper(Context context)
    {
        super(context, "Toponyms.db", null, 1);
        // The SQLCipher native libraries must be loaded before any database in this class is
        // opened.
        SQLiteDatabase.loadLibs(context);
        ToponymDatabaseHelper.appContext = context;
        ToponymDatabaseHelper.dbPath = context.getDatabasePath("Toponyms.db").getPath();
        ToponymDatabaseHelper.busy = false;
        return;
    }

    /**
     * Requires a constructor to have run, since appContext and dbPath come from it, and appContext
     * must be the BaseTrackApplication for the cast below.
     */
    public static void replaceDatabase(FileInputStream input, int version)
    throws IOException {
        ToponymDatabaseHelper.busy = true;
        if (ToponymDatabaseHelper.database != null) {
            ToponymDatabaseHelper.database.close();
            // Closed and cleared first so that openDatabase opens the new file instead of
            // reporting that a handle is already open.
            ToponymDatabaseHelper.database = null;
        }
        ToponymDatabaseHelper.copyDatabase(input);
        ToponymDatabaseHelper.openDatabase();
        // Raised again because a migration inside openDatabase lowers it while the version is
        // still unrecorded.
        ToponymDatabaseHelper.busy = true;
        String prefsName = ToponymDatabaseHelper.appContext.getString(R.string.pref_assets_version);
        String versionKey = ToponymDatabaseHelper.appContext.getString(R.string.copied_toponyms_db_version_key);
        ToponymDatabaseHelper.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(versionKey, version).apply();
        ((BaseTrackApplication) ToponymDatabaseHelper.appContext).initStorage(ToponymDatabaseHelper.appContext);
        ToponymDatabaseHelper.busy = false;
        return;
    }

    public static void copyDatabase(InputStream input)
    throws IOException {
        // Truncates any existing file at dbPath; the caller's stream is closed here on both
        // success and failure.
        FileOutputStream output = new FileOutputStream(ToponymDatabaseHelper.dbPath);
        try {
            // Copies in 1 KB chunks until read returns -1; a read of 0 bytes writes nothing and
            // loops again.
            byte[] buffer = new byte[1024];
            while(true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch(Throwable exception) {
            try {
                output.close();
            } catch(Throwable ignored) {
            }
            try {
                input.close();
            } catch(Throwable ignored) {
            }
            throw exception;
        }
        output.close();
        input.close();
        return;
    }

    /**
     * Synchronized on the class, so two callers cannot both see a null handle and both open it.
     */
    public static synchronized void openDatabase()
    {
        if (ToponymDatabaseHelper.database == null) {
            // Opens writable first, since the migration below may alter the table.
            ToponymDatabaseHelper.database = SQLiteDatabase.openDatabase(ToponymDatabaseHelper.dbPath, "DATABASE_PASSWORD_PLACEHOLDER", null, SQLiteDatabase.OPEN_READWRITE);
            boolean missingColumn = false;
            Cursor cursor = null;
            try {
                // Selecting the column works as a probe: SQLite rejects the query when the column
                // is absent, and that marks the file for migration.
                cursor = ToponymDatabaseHelper.database.rawQuery("SELECT name_unaccented from  names", null);
            } catch (SQLiteException exception) {
                missingColumn = true;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (SQLiteException ignored) {
                }
            }
            // older databases lack the unaccented name column, so it is added and filled here
            if (missingColumn) {
                ToponymDatabaseHelper.busy = true;
                // Start time for logElapsedTime below, which logs how long the migration took.
                TimeFormatUtil.startNanos = System.nanoTime();
                SQLiteDatabase openDatabase = ToponymDatabaseHelper.database;
                try {
                    openDatabase.execSQL("ALTER TABLE names ADD name_unaccented;");
                } catch (SQLException exception) {
                    // Reported but not rethrown, so normalizeColumn still runs.
                    ErrorReporter.getInstance().report(exception);
                }
                ToponymUtils.normalizeColumn("names", "name", "name_unaccented", ToponymDatabaseHelper.database);
                TimeFormatUtil.logElapsedTime("normalize database strings");
                ToponymDatabaseHelper.busy = false;
            }
            ToponymDatabaseHelper.database.close();
            // Reopens read-only so the shared handle is never used for writes after
            // migration.
            ToponymDatabaseHelper.database = SQLiteDatabase.openDatabase(ToponymDatabaseHelper.dbPath, "DATABASE_PASSWORD_PLACEHOLDER", null, SQLiteDatabase.OPEN_READONLY);
        } else {
            // A second call while a handle is open leaves the existing handle in place.
            ErrorReporter.getInstance().report(new Exception("openDataBase already open!"));
            Log.e("openDataBase", "");
        }
        return;
    }

    @Override
    public synchronized void close()
    {
        // Closes the shared static handle, not one owned by this instance alone.
        SQLiteDatabase openDatabase = ToponymDatabaseHelper.database;
        if (openDatabase != null) {
            openDatabase.close();
        }
        super.close();
        return;
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        return;
    }
}
