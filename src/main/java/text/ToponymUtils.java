package text;

import java.text.Normalizer;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Text helpers for the toponym database.
 */
public class ToponymUtils {

    /**
     * "Sëlva" gives "selva": lower case, with the accents and other combining marks removed.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // NFD splits accented letters into base letter plus mark, and \p{M} drops the marks.
        // Locale.US keeps lower-casing the same on every device locale.
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.US);
    }

    /**
     * Writes the normalized srcColumn of every row of table into dstColumn, in one transaction.
     */
    public static void normalizeColumn(String table, String srcColumn, String dstColumn, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // rowid picks out each row for its update.
            Cursor cursor = db.rawQuery("SELECT rowid, " + srcColumn + " FROM " + table, null);
            try {
                while (cursor.moveToNext()) {
                    // A null source value writes null.
                    db.execSQL("UPDATE " + table + " SET " + dstColumn + " = ? WHERE rowid = ?",
                            new Object[]{normalize(cursor.getString(1)), cursor.getLong(0)});
                }
            } finally {
                cursor.close();
            }
            // Without this call endTransaction rolls back every update; an exception skips it and
            // so rolls back too.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
