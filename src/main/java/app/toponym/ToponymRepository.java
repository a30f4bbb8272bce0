/*
 * Opens the encrypted toponym database and answers coordinate lookups from it. The constructor
 * compares the version recorded for the copied file with the version bundled in the app. A current
 * copy is opened in place; otherwise Toponyms.db is copied from the assets, its version saved, and
 * the file opened. Queries go through the shared static handle of ToponymDatabaseHelper.
 */
package app.toponym;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmerex.tabaccomapp.R;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import reporting.ErrorReporter;

public class ToponymRepository
implements ToponymSource {
    public static boolean cacheValid;
    public static String[] cachedNames;
    public static int[] cachedIds;
    public final static String[] COLUMNS;
    public final ToponymDatabaseHelper helper;
    public int selectedId;

    static {
        String[] columns = new String[5];
        columns[0] = "top_id";
        columns[1] = "latitude";
        columns[2] = "longitude";
        columns[3] = "altitude";
        columns[4] = "priority";
        COLUMNS = columns;
    }

    public ToponymRepository(Context context)
    {
        this.selectedId = -1;
        // Constructing the helper loads SQLCipher and sets the static appContext and dbPath used
        // below.
        this.helper = new ToponymDatabaseHelper(context);
        String prefsName = ToponymDatabaseHelper.appContext.getString(R.string.pref_assets_version);
        String versionKey = ToponymDatabaseHelper.appContext.getString(R.string.copied_toponyms_db_version_key);
        // Throws NumberFormatException if the bundled version resource is not an integer.
        int bundledVersion = Integer.parseInt(ToponymDatabaseHelper.appContext.getString(R.string.bundled_toponyms_db_version));
        SharedPreferences preferences = ToponymDatabaseHelper.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (new File(ToponymDatabaseHelper.dbPath).exists()) {
            // A missing key reads as 0, so a file with no recorded version is recopied unless the
            // bundled version is 0 or less.
            int copiedVersion = preferences.getInt(versionKey, 0);
            ErrorReporter.getInstance().setCustomKey(versionKey, copiedVersion);
            // keep the existing copy unless it is older than the bundled one
            if ((copiedVersion >= bundledVersion) && (copiedVersion != 20130930)) {
                ToponymDatabaseHelper.openDatabase();
                return;
            }
        }
        // Opening through the helper lets it create the database file, and with it the databases
        // directory, before the asset is copied over that path.
        this.helper.getReadableDatabase("DATABASE_PASSWORD_PLACEHOLDER");
        try {
            ToponymDatabaseHelper.copyDatabase(ToponymDatabaseHelper.appContext.getAssets().open("Toponyms.db"));
            // The version is saved only after the copy succeeds, so a failed copy is retried on
            // the next start.
            preferences.edit().putInt(versionKey, bundledVersion).apply();
        } catch (IOException exception) {
            ErrorReporter.getInstance().report(exception);
            // Thrown as an Error, so ordinary Exception handlers do not catch it.
            throw new Error("Error copying database");
        }
        ToponymDatabaseHelper.openDatabase();
        return;
    }

    /**
     * The coordinates {latitude, longitude} of the toponym whose name row (names._id) is rowId, as
     * a search suggestion gives it; null when there is no such row.
     */
    public double[] getLatLonCoordFromRowId(String rowId)
    {
        if (rowId == null) {
            return null;
        }
        // rowId is bound as a parameter, and the join maps the name row to its toponym through
        // top_id; if several rows match, only the first row's coordinates are returned.
        Cursor cursor = getDatabase().rawQuery("SELECT t.latitude, t.longitude FROM names n JOIN toponyms t ON t.top_id = n.top_id WHERE n._id = ?",
                new String[] { rowId });
        try {
            if (cursor.moveToFirst()) {
                return new double[] { cursor.getDouble(0), cursor.getDouble(1) };
            }
            return null;
        } finally {
            // Closed on every path, including the early returns.
            cursor.close();
        }
    }

    public SQLiteDatabase getDatabase()
    {
        SQLiteDatabase database;
        // Reads the static handle, which replaceDatabase closes and replaces, so the result can be
        // null while that is in progress.
        synchronized (this.helper) {
            database = ToponymDatabaseHelper.database;
        }
        return database;
    }
}
