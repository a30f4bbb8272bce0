/*
 * Gives read-only access to the important-toponyms database. The constructor copies
 * ImportantToponyms.db from the app assets into the database directory when no file is there, then
 * opens it read-only and keeps the handle. queryNames runs filtered, priority-ordered queries
 * against its toponyms table and wraps each result in a NameCursor.
 */
package app.toponym;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import reporting.ErrorReporter;

public class ToponymDatabaseOpener {
    /**
     * The projection for queryNames, so NameCursor sees the columns in this order, with name at
     * index 0.
     */
    public final static String[] COLUMN_NAMES;
    public final SQLiteDatabase database;

    static {
        String[] columnNames = new String[5];
        columnNames[0] = "name";
        columnNames[1] = "altitude";
        columnNames[2] = "priority";
        columnNames[3] = "latitude";
        columnNames[4] = "longitude";
        COLUMN_NAMES = columnNames;
    }

    public ToponymDatabaseOpener(Context context)
    {
        // Constructing the helper fills its static DB_PATH and appContext, which the copy below
        // reads.
        ImportantToponymsHelper helper = new ImportantToponymsHelper(context);
        // An existing file is used as it is and is not refreshed from the asset here.
        if (!new File(ImportantToponymsHelper.DB_PATH).exists()) {
            try (InputStream input = ImportantToponymsHelper.appContext.getAssets().open("ImportantToponyms.db");
                 OutputStream output = new FileOutputStream(ImportantToponymsHelper.DB_PATH)) {
                // Copies in 1 KB chunks until read returns -1; try-with-resources closes both
                // streams even when the copy fails.
                byte[] buffer = new byte[1024];
                while(true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            } catch (IOException exception) {
                ErrorReporter.getInstance().report(exception);
                // A failed copy is fatal: the reported exception is followed by an Error, and a
                // partly written file is removed so that the next start copies the asset again.
                new File(ImportantToponymsHelper.DB_PATH).delete();
                throw new Error("Error copying database");
            }
        }
        synchronized (helper) {
            if (helper.database != null) {
                Log.e("openDataBase", "already opened!");
            } else {
                // NO_LOCALIZED_COLLATORS skips the locale collator setup, which would otherwise
                // need the android_metadata table and write access.
                helper.database = SQLiteDatabase.openDatabase(ImportantToponymsHelper.DB_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        }
        this.database = helper.database;
        return;
    }

    /**
     * The important toponyms of one kind (typeCode is DataSourceEntry.FilterType.code()), most
     * important first.
     */
    public NameCursor queryNames(short typeCode)
    {
        // typeCode is bound as text, and ascending priority puts the smallest priority value
        // first.
        Cursor cursor = this.database.query("toponyms", COLUMN_NAMES, "type = ?",
                new String[] { String.valueOf(typeCode) }, null, null, "priority ASC");
        return new NameCursor(cursor);
    }
}
