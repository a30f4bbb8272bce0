/*
 * Application object that sets up session, error reporting, the products loader and content access
 * at start, and uses a toponym database as storage. Its background task compares a stored assets
 * version with the bundled one and, when the catalog folders are missing or outdated, empties them
 * and copies them again from the package assets. The version is then stored, so later starts skip
 * the copy.
 */
package com.evmerex.tabaccomapp;

import app.arview.ToponymDatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.catalog.ProductsLoader;
import app.ui.BaseTrackApplication;

import com.evmerex.tabaccomapp.community.UserSession;

import java.io.File;

import reporting.ErrorReporter;
import storage.ContentResolverHolder;
import util.AppUtils;

public class MyTabaccoApplication extends BaseTrackApplication
		implements ProductsLoader.LoadCallback
{
	/** Loader of product updates. */
	public ProductsLoader updateManager;
	public boolean premiumUnlocked = false;


	/**
	 * Performs asset copying from application package, if needed.
	 */
	@Override
	public void initComponents()
	{
		new CatalogAssetsCopyTask().execute();
	}

	@Override
	public void initStorage(Context context)
	{
		storage = new ToponymDatabase(context);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Skip initialization in test environment
		if ( BaseTrackApplication.isTestEnvironment() )
		{
			// In the test environment nothing below runs, so updateManager stays null and
			// premiumUnlocked stays false.
			return;
		}
		UserSession.restore(this);
		// Error reporting user info
		ErrorReporter.getInstance().setCollectionEnabled(true);
		ErrorReporter.getInstance().setUserId(UserSession.getLoginId());
		updateManager = new ProductsLoader(getApplicationContext());
		// The application itself receives the loader's callbacks, as it implements
		// ProductsLoader.LoadCallback.
		updateManager.load(this);
		ContentResolverHolder.init(getContentResolver());
	}


	/**
	 * Asynchronous task to perform data copying from application package
	 * to external storage.
	 */
	public static class CatalogAssetsCopyTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		public Void doInBackground(Void... args)
		{
			// Constants to check directories and assets versions
			final String versionPrefFile = AppUtils.appContext.getString(R.string.pref_assets_version);
			final String versionAttr =
				AppUtils.appContext.getString(R.string.copied_catalog_tiles_version_key);
			// The bundled version must be an integer string, otherwise parseInt throws and the
			// copy task fails.
			final int bundledVers = Integer.parseInt(
				AppUtils.appContext.getString(R.string.bundled_catalog_tiles_version)
			);
			// File management
			SharedPreferences assetsVersionPrefs =
				AppUtils.appContext.getSharedPreferences(versionPrefFile, Context.MODE_PRIVATE);
			File catalogDir = AppUtils.appContext.getExternalFilesDir(null);
			File dbDir;
			boolean handle;
			String[] dirs = new String[2];
			dbDir = new File(catalogDir, "Catalogo");
			// Deploy maps from assets
			handle = !dbDir.exists() ||
				assetsVersionPrefs.getInt(versionAttr, 0) < bundledVers;
			if ( handle )
			{
				// An outdated or missing directory is emptied before copying, so files left from
				// older assets do not remain.
				AppUtils.resetDirectory(dbDir);
			}
			// A null entry marks a directory as up to date; a set entry is the folder name, which
			// is also used as the asset path, so the asset folder must have the same name.
			dirs[0] = handle ? dbDir.getName() : null;
			dbDir = new File(catalogDir, "CatalogoMini");
			// Both folders are compared with the same stored version, so raising the bundled
			// version refreshes both.
			handle = (!dbDir.exists() ||
				assetsVersionPrefs.getInt(versionAttr, 0) < bundledVers);
			if ( handle )
			{
				AppUtils.resetDirectory(dbDir);
			}
			dirs[1] = handle ? dbDir.getName() : null;
			if (dirs[0] != null || dirs[1] != null)
			{
				for ( final String assetPath: dirs ) if ( assetPath != null )
				{
					AppUtils.copyAssets(assetPath, true);
				}
			}
			// Update assets version tag
			assetsVersionPrefs.edit().
				putInt(versionAttr, bundledVers).commit();
			// The version tag is written even when nothing needed copying, and commit writes it
			// synchronously on this background thread.
			return null;
		}
	}
}
