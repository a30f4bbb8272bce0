package app.catalog;

import android.content.Context;

import com.evmerex.tabaccomapp.community.UserSession;

import java.util.Locale;

public class ProductPrefs {

	public static Context appContext;

	public static void savePreferences(Product product) {
		// Each product gets its own preferences file named after its code, so products never
		// overwrite each other's keys.
		a1.a_2 preferences = new a1.a_2(appContext, appContext.getSharedPreferences(product.code, Context.MODE_PRIVATE));
		a1.a_2.a_3 prefs = preferences.new a_3();
		// The purchase record joins lower-cased login id, product code and purchased flag with
		// single spaces.
		prefs.putString("Purchased", UserSession.getLoginId().toLowerCase(Locale.ITALY) + " " + product.code + " " + product.purchased);
		prefs.putInt("Version", product.versionPurchased);
		prefs.putBoolean("Downloaded", product.downloaded);
		prefs.commit();
	}

}
