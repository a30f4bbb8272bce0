/*
 * Checks the application's start-up work: copying the bundled catalog tiles to external storage,
 * opening the recorder's database and loading the products. Both tests wait for premiumUnlocked as
 * the sign that start-up has finished. The second test runs CatalogAssetsCopyTask directly. It
 * shows the copy is skipped while the stored version key is current, and redone, clearing the
 * folder, once the key is set back to 0.
 */
package com.evmerex.tabaccomapp;

import android.content.SharedPreferences;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends MapScreenBase {

    private SharedPreferences versions() {
        // The copied version is kept in its own preferences file, named by a string resource.
        return app.getSharedPreferences(app.getString(R.string.pref_assets_version), 0);
    }

    private String versionKey() {
        return app.getString(R.string.copied_catalog_tiles_version_key);
    }

    @Test
    public void startUpDeploysTheCatalogOpensTheTrackStoreAndLoadsTheProducts() throws IOException {
        waitFor(() -> app.premiumUnlocked);
        File files = app.getExternalFilesDir(null);
        assertEquals(app.getAssets().list("Catalogo").length, new File(files, "Catalogo").list().length);
        assertEquals(app.getAssets().list("CatalogoMini").length, new File(files, "CatalogoMini").list().length);
        // Version 1 is recorded after the first copy.
        assertEquals(1, versions().getInt(versionKey(), 0));
        assertTrue(app.recorder.db.isOpen());
        assertFalse(app.updateManager.products.isEmpty());
    }

    @Test
    public void anOutdatedCatalogIsDeployedAgainAndACurrentOneIsKept() throws IOException {
        waitFor(() -> app.premiumUnlocked);
        File stray = new File(app.getExternalFilesDir(null), "Catalogo/stray.webp");
        assertTrue(stray.createNewFile());
        // With the version still 1 the copy is skipped, so the extra file survives.
        new MyTabaccoApplication.CatalogAssetsCopyTask().doInBackground();
        assertTrue(stray.exists());
        // commit() writes synchronously, so the next run sees version 0.
        versions().edit().putInt(versionKey(), 0).commit();
        new MyTabaccoApplication.CatalogAssetsCopyTask().doInBackground();
        // A fresh copy removes files the assets do not contain, leaving exactly the bundled set.
        assertFalse(stray.exists());
        assertEquals(app.getAssets().list("Catalogo").length, stray.getParentFile().list().length);
        assertEquals(1, versions().getInt(versionKey(), 0));
    }
}
