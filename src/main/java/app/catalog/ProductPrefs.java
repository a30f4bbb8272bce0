/*
 * Persists a product's purchase and download state into a private shared-preferences file named
 * after its code. appContext must be set before savePreferences is called. The Purchased entry
 * joins the lowercased login id, code and flag with spaces.
 */
package app.catalog;

import android.content.Context;

import com.evmerex.tabaccomapp.community.UserSession;

import java.util.Locale;

import preferences.PreferenceStore;

public class ProductPrefs {

	public static Context appContext;

	public static void savePreferences(Product product) {
		PreferenceStore preferences = new PreferenceStore(appContext, appContext.getSharedPreferences(product.code, Context.MODE_PRIVATE));
		PreferenceStore.Editor prefs = preferences.edit();
		prefs.putString("Purchased", UserSession.getLoginId().toLowerCase(Locale.ITALY) + " " + product.code + " " + product.purchased);
		prefs.putInt("Version", product.versionPurchased);
		prefs.putBoolean("Downloaded", product.downloaded);
		prefs.commit();
	}

}
