// Stand-in for net.sqlcipher.MatrixCursor (net.zetetic:android-database-sqlcipher), over
// android.database.MatrixCursor.
package net.sqlcipher;

/**
 * An in-memory cursor whose rows are added one by one with addRow.
 */
public class MatrixCursor extends android.database.MatrixCursor implements Cursor {

    public MatrixCursor(String[] columnNames, int initialCapacity) {
        super(columnNames, initialCapacity);
    }
}
