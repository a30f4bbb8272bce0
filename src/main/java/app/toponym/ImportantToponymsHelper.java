/*
 * Names the bundled ImportantToponyms.db and records its path and context in static fields that
 * ToponymDatabaseOpener reads. The opener also assigns the database field, which
 * getReadableDatabase simply returns. Creation and upgrade do nothing because the file comes
 * prebuilt from the assets.
 */
package app.toponym;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImportantToponymsHelper extends SQLiteOpenHelper {
    /**
     * Set by each construction and read by the opener before any copy, so a helper must be
     * constructed first.
     */
    public static String DB_PATH;
    public static Context appContext;
    public SQLiteDatabase database;

    public ImportantToponymsHelper(Context context)
    {
        super(context, "ImportantToponyms.db", null, 1);
        appContext = context;
        ImportantToponymsHelper.DB_PATH = context.getDatabasePath("ImportantToponyms.db").getPath();
        return;
    }

    @Override
    public synchronized void close()
    {
        SQLiteDatabase openDatabase = this.database;
        if (openDatabase != null) {
            openDatabase.close();
        }
        super.close();
        return;
    }

    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        // Returns the handle assigned from outside, which is null until then; SQLiteOpenHelper's
        // own opening is bypassed.
        return this.database;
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
