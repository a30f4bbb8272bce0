package com.evmerex.tabaccomapp.toponyms;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.toponym.ToponymDatabaseHelper;

import java.util.Locale;

import net.sqlcipher.MatrixCursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ToponymSuggestionProvider extends ContentProvider {

	public ToponymDatabaseHelper dbHelper;

	public ToponymSuggestionProvider() {
	}

	// ==================================================
	// The normal provider API.
	// ==================================================

	/**
	 * Creates the database helper.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new ToponymDatabaseHelper(getContext());
		return true;
	}

	// Other required implementations...

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Returns search suggestions for the term in the last path segment of the URI.
	 *
	 * @param uri The URI that points at the toponyms, including the term to search for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The last path segment is the typed text. It is lowercased with a fixed locale so that
		// case folding does not depend on the device language.
		String searchTerm = uri.getLastPathSegment().toLowerCase(Locale.US);
		// The bare suggestion path, with nothing typed, and terms shorter than three characters
		// give no suggestions.
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(searchTerm) ||
				searchTerm.length() < 3)
			return null;

		// log event
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		firebaseAnalytics.logEvent("search", bundle);

		// AND-compile terms, each term being matched on both the unaccented and the plain name
		String[] terms = searchTerm.split(" ");
		StringBuilder whereClause = new StringBuilder("( name_unaccented LIKE ? OR name LIKE ? )");
		for (int i = 1; i < terms.length; i++)
			whereClause.append(" AND ( name_unaccented LIKE ? OR name LIKE ? )");
		// There are two arguments per term, one for each column in its group, so index i/2 selects
		// the term.
		String[] termArgs = new String[terms.length * 2];
		for (int i = 0; i < terms.length * 2; i++)
			termArgs[i] = "%" + terms[i / 2] + "%";

		SQLiteDatabase db;
		// The shared static database is read under the helper's lock.
		synchronized (dbHelper) {
			db = ToponymDatabaseHelper.database;
		}
		// Rows are ordered by lang_id, so the suggestions follow that order.
		Cursor names = db.query(
			"names",
			new String[]{ BaseColumns._ID, "name" },
			whereClause.toString(),
			termArgs,
			null,
			null,
			"lang_id ASC",
			null
		);

		// no results: return no cursor
		if (names.getCount() == 0) {
			names.close();
			return null;
		}

		/*
		 * Create and return a Cursor whose columns contain the data required for each row:
		 * - _ID for providing a unique ID for each row
		 * - SUGGEST_COLUMN_TEXT_1 for containing the word
		 * - SUGGEST_COLUMN_INTENT_DATA for forming suggestion URIs
		 */
		MatrixCursor cursor = new MatrixCursor(
			new String[]{
				BaseColumns._ID,  // needs to be _ID, otherwise search does not work
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA
			},
			names.getCount()
		);

		/*
		 * For each row returned from the database,
		 * add a new row to the cursor.
		 */
		int indexId = names.getColumnIndex(BaseColumns._ID),
			indexName = names.getColumnIndex("name");
		while (names.moveToNext()) {
			String name = names.getString(indexName),
				id = String.valueOf(names.getLong(indexId));

			// add new row
			cursor.addRow(new String[]{ id, name, id });
		}
		names.close();

		return cursor;
	}

}
