// Stand-in for net.sqlcipher.database.SQLiteCursor (net.zetetic:android-database-sqlcipher): the
// cursor the database's queries return, here a cursor of android.database.sqlite.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * The rows of one query, read through the platform's SQLite.
 */
public class SQLiteCursor extends android.database.CursorWrapper implements Cursor {

    public SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
