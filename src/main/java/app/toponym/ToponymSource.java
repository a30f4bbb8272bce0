package app.toponym;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Where the app's toponyms are read from.
 */
public interface ToponymSource {

    /** The open toponym database. */
    SQLiteDatabase getDatabase();
}
