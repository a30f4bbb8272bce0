/*
 * Exercises Product's stored state and its archive download. A purchase and a download flag are
 * written to a per-product SharedPreferences file, the update manager reloads them per user, and
 * download() unpacks a zip fetched from the server's tiles folder. prefs() opens the same
 * preferences file the product writes, named by its code, so the tests can read back what was
 * stored. task() supplies a do-nothing ProgressAwareTask for download(). sheet() builds a product
 * whose only archive is named after its code, so each test controls which archive is fetched.
 */
package app.catalog;

import android.content.Context;

import com.evmerex.tabaccomapp.catalog.CatalogTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.restore.ProgressAwareTask;
import preferences.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProductStateTest extends CatalogTestBase {

    private PreferenceStore prefs(String code) {
        // The file name is the product code; the tests read the Purchased and Downloaded keys from
        // it.
        return new PreferenceStore(app, app.getSharedPreferences(code, Context.MODE_PRIVATE));
    }

    private static ProgressAwareTask<Void, Void, Void> task() {
        return new ProgressAwareTask<Void, Void, Void>() {
            @Override
            public void reportProgress(int progress) {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
    }

    private static Product sheet(String code) {
        // Only the code and its single archive, the code plus .zip, vary between tests.
        return new Product(code, 3, 1, Collections.singletonList(new TileArchive(code + ".zip")));
    }

    /** A purchase is stored as "<user> <code> true" and restored as purchased for that user only. */
    @Test
    public void purchaseRestoredOnlyForItsUser() throws Exception {
        awaitCatalog();
        logIn("hiker", "alps2024");
        product("RQE02G").setPurchased(true, 1);
        // The stored value carries the user name, so another account reading the same file does
        // not see the purchase as its own.
        assertEquals("hiker RQE02G true", prefs("RQE02G").getString("Purchased", ""));

        // loadProducts rebuilds the products from storage, so the checks below test what was
        // persisted, not the flag set in memory above.
        assertTrue(app.updateManager.loadProducts());
        assertTrue(product("RQE02G").purchased);
        assertEquals(1, product("RQE02G").versionPurchased);

        logIn("walker", "dolomiti");
        assertTrue(app.updateManager.loadProducts());
        assertFalse(product("RQE02G").purchased);
        // -1 is what versionPurchased reads when no purchase applies to the current user.
        assertEquals(-1, product("RQE02G").versionPurchased);
    }

    /** Only a purchased or free sheet can be marked downloaded; a sheet on sale not bought is refused and nothing is saved. */
    @Test
    public void downloadGate() throws Exception {
        awaitCatalog();
        Product onSale = product("RQE13G");
        // RQE13G is on sale and not bought, so the call is refused; the null read below shows
        // nothing was written.
        onSale.setDownloaded(true, 1);
        assertFalse(onSale.downloaded);
        assertNull(prefs("RQE13G").getString("Downloaded", null));

        Product free = product("RQE08H");
        free.setDownloaded(true, 1);
        assertTrue(free.downloaded);
        // A successful mark stores the string "true", not a boolean.
        assertEquals("true", prefs("RQE08H").getString("Downloaded", null));
    }

    /** Zip entries that would land outside Tabacco/ (parent paths, a sibling folder sharing the prefix) are skipped. */
    @Test
    public void zipEntriesOutsideTheTileFolderAreSkipped() throws Exception {
        awaitCatalog();
        // The archive is written into the server's tiles folder so that download() fetches it like
        // any other sheet.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverData(), "tiles/EVIL01.zip")))) {
            // The first name escapes by walking up a level. The second names a sibling folder
            // whose name starts with Tabacco, which a plain string-prefix check would let through.
            // The third is a proper tile.
            for (String name : new String[] {"../evil.jpg", "../Tabacco2/evil.jpg", "E01A/E01A_01_01.jpg"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        File dir = app.getExternalFilesDir(null);
        Product evil = sheet("EVIL01");

        // 0 is the expected result when the download completes even though some entries were
        // skipped.
        assertEquals(0, evil.download(task(), dir, app));
        assertTrue(new File(dir, "Tabacco/E01A/E01A_01_01.jpg").isFile());
        assertFalse(new File(dir, "evil.jpg").exists());
        assertFalse(new File(dir, "Tabacco2").exists());
        // Each skipped entry is reported under the ErrorReporter tag as a SecurityException
        // instead of aborting the download.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").stream()
                .anyMatch(log -> log.throwable instanceof SecurityException));
        assertTrue(evil.downloaded);
    }

    /** An archive the server does not have fails the download after its retries; the sheet stays not downloaded. */
    @Test
    public void missingArchiveFailsTheDownload() throws Exception {
        awaitCatalog();
        File dir = app.getExternalFilesDir(null);
        Product missing = sheet("GONE01");

        // 7 is the expected result once the retries on a missing archive have failed; the
        // preferences check then shows no Downloaded key was written.
        assertEquals(7, missing.download(task(), dir, app));
        assertFalse(missing.downloaded);
        assertNull(prefs("GONE01").getString("Downloaded", null));
    }
}
