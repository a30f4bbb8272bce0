package com.evmerex.tabaccomapp.toponyms;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evmerex.tabaccomapp.AppTestBase;
import com.evmerex.tabaccomapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.toponym.ToponymDatabaseHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Each test's app opens the toponym database in the background; the suggestions come from
 * ToponymSuggestionProvider.
 */
public class ToponymSearchTest extends AppTestBase {

    @Before
    public void awaitToponyms() throws Exception {
        // Polls up to 250 × 20 ms = 5 s and then goes on anyway, so a slow open shows up as a null
        // storage in the test.
        for (int i = 0; i < 250 && app.storage == null; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void closeToponyms() {
        // the database handle is static, as for a process: the next test's app opens its own copy
        if (ToponymDatabaseHelper.database != null) {
            ToponymDatabaseHelper.database.close();
            ToponymDatabaseHelper.database = null;
        }
    }

    /** Suggestions of the map's search box for what was typed: {intent data, text} rows, or null. */
    private List<String[]> suggest(String typed) {
        // The typed text is encoded, so spaces and accents ("passo gardena") reach the provider
        // intact.
        Uri uri = Uri.parse("content://com.evmerex.tabaccomapp.toponyms.ToponymSuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // A short or unmatched term gives no cursor at all. This is kept as null, distinct
            // from an empty list.
            if (c == null) {
                return null;
            }
            List<String[]> rows = new ArrayList<>();
            while (c.moveToNext()) {
                // getColumnIndexOrThrow makes a missing suggestion column fail the test rather
                // than read column -1.
                rows.add(new String[]{c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)),
                        c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1))});
            }
            return rows;
        }
    }

    private List<String> names(String typed) {
        List<String> names = new ArrayList<>();
        // Only for terms that give suggestions; a null result throws here.
        for (String[] row : suggest(typed)) {
            names.add(row[1]);
        }
        return names;
    }

    /** Job: type a place name, pick the suggestion, and the map gets the place's coordinates. */
    @Test
    public void typedNameSuggestsPlaceAndOpensItsCoordinates() {
        List<String[]> rows = suggest("Marmolada");
        assertEquals(1, rows.size());
        assertEquals("Marmolada - Punta Penia", rows.get(0)[1]);
        // The intent data is a row id that maps back to coordinates. An unknown id gives null.
        assertArrayEquals(new double[]{46.4339, 11.8508}, app.storage.getLatLonCoordFromRowId(rows.get(0)[0]), 1e-6);
        assertNull(app.storage.getLatLonCoordFromRowId("99999"));
    }

    /** Accents are ignored: plain letters find the accented names. */
    @Test
    public void accentsAreIgnored() {
        assertEquals(Arrays.asList("Urtijëi"), names("urtijei"));
        assertEquals(Arrays.asList("Grödner Joch"), names("grodner"));
    }

    /** Every typed word must match the name. */
    @Test
    public void everyTermMustMatch() {
        assertEquals(Arrays.asList("Passo Gardena"), names("passo gardena"));
    }

    /** Italian names come first, then German, then Ladin. */
    @Test
    public void suggestionsFollowLanguageOrder() {
        List<String> names = names("sel");
        // Order within one language is not fixed, hence the sets: 2 Italian, 1 German, 2 Ladin.
        assertEquals(5, names.size());
        assertEquals(new HashSet<>(Arrays.asList("Passo Sella", "Selva di Val Gardena")), new HashSet<>(names.subList(0, 2)));
        assertEquals("Sellajoch", names.get(2));
        assertEquals(new HashSet<>(Arrays.asList("Jouf de Sela", "Sëlva")), new HashSet<>(names.subList(3, 5)));
    }

    /** A term of fewer than three letters, or one nothing matches, gives no suggestions. */
    @Test
    public void shortOrUnknownTermGivesNoSuggestions() {
        // Two letters is below the three-letter minimum.
        assertNull(suggest("ma"));
        assertNull(suggest("xyzzy"));
    }

    /** Job: a catalog download replaces the toponym database; an old layout gets its unaccented names. */
    @Test
    public void catalogDownloadReplacesDatabase() throws Exception {
        File download = new File(app.getCacheDir(), "Toponyms-download.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(download, null);
        db.execSQL("CREATE TABLE toponyms (top_id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, altitude REAL,"
                + " priority INTEGER, type INTEGER, lonzone INTEGER, easting REAL, northing REAL)");
        // This names table has no column for unaccented names, the old layout. The later search
        // for "putia" works only if the replacement adds them.
        db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY, top_id INTEGER, lang_id INTEGER, name TEXT)");
        db.execSQL("INSERT INTO toponyms VALUES (1, 46.6536, 11.8169, 2875, 1, 1, 32, 715000, 5170000)");
        db.execSQL("INSERT INTO names VALUES (7, 1, 3, 'Sas de Pütia')");
        db.close();

        // The version passed here must end up in the assets-version preferences.
        ToponymDatabaseHelper.replaceDatabase(new FileInputStream(download), 20990101);

        // busy is cleared by the time replaceDatabase returns.
        assertFalse(ToponymDatabaseHelper.busy);
        // The previous database is replaced, not merged, so its places are gone.
        assertNull(suggest("marmolada"));
        List<String[]> rows = suggest("putia");
        assertEquals("Sas de Pütia", rows.get(0)[1]);
        assertArrayEquals(new double[]{46.6536, 11.8169}, app.storage.getLatLonCoordFromRowId(rows.get(0)[0]), 1e-6);
        assertEquals(20990101, app.getSharedPreferences(app.getString(R.string.pref_assets_version), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.copied_toponyms_db_version_key), 0));
    }
}
