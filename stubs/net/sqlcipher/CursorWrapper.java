// Stand-in for net.sqlcipher.CursorWrapper (net.zetetic:android-database-sqlcipher), over
// android.database.CursorWrapper.
package net.sqlcipher;

/**
 * Forwards every call to the wrapped cursor; subclasses override what they change.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
