// Stand-in for net.sqlcipher.database.SQLiteException (net.zetetic:android-database-sqlcipher): thrown
// when SQLite reports an error.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
