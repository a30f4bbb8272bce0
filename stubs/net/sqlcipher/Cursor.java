// Stand-in for net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher): its native library cannot
// load on the JVM, so the toponym databases are read through android.database.sqlite instead.
package net.sqlcipher;

/**
 * A cursor over a toponym database; the same contract as {@link android.database.Cursor}.
 */
public interface Cursor extends android.database.Cursor {
}
