// Stand-in for net.sqlcipher.database.SQLiteOpenHelper (net.zetetic:android-database-sqlcipher), over
// android.database.sqlite. The password is not used.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Creates the database file under the app's databases folder on first use and keeps the version in
 * step, calling onCreate and onUpgrade as the real helper does.
 */
public abstract class SQLiteOpenHelper {

    public final Context context;
    public final String name;
    public final int version;
    public SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        // There is no read-only fallback: a file that cannot be opened for writing throws, where
        // the real helper retries read-only.
        return getWritableDatabase(password);
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), password, null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        int current = db.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return db;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
