// Stand-in for net.sqlcipher.SQLException (net.zetetic:android-database-sqlcipher): thrown when an SQL
// statement fails.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException() {
        super();
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
