// Stand-in for net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher). The real
// class needs its native library, which cannot load on the JVM; this one opens the same files through
// android.database.sqlite. The password is not used: the databases it reads are plain SQLite.
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

/**
 * An open toponym database, with the calls the app makes on it.
 */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /**
     * Makes the cursors of a query; only ever passed as null.
     */
    public interface CursorFactory {
    }

    public final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The real library loads its native code here; the platform's SQLite needs nothing.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file at path with the platform's flags (0 read-write, 1 read-only). Localized
     * collators are never set up, as in the real library, so nothing is written to a database opened
     * read-write unless asked.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                    flags | NO_LOCALIZED_COLLATORS));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new SQLiteCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        try {
            return new SQLiteCursor(database.query(table, columns, selection, selectionArgs, groupBy,
                    having, orderBy, limit));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * These transaction, version and close calls skip translate, so their errors reach callers as
     * android.database exceptions rather than net.sqlcipher ones.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }

    /**
     * The platform's errors as the real library's, so the app's catch blocks see them.
     */
    static SQLException translate(android.database.SQLException e) {
        // Every platform subtype, such as SQLiteConstraintException, becomes a plain
        // SQLiteException, while the real library throws its own matching subtypes.
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return new SQLException(e.getMessage(), e);
    }
}
