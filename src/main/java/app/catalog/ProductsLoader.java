package app.catalog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import o6.ProductsParser;

import org.xmlpull.v1.XmlPullParserException;

import app.catalog.map.GridPosition;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import reporting.ErrorReporter;
import common.ConnectivityChecker;
import util.AppUtils;
import preferences.PreferenceStore;

import app.ui.TimeFormatUtil;

public class ProductsLoader {
    /**
     * Indexed by column - 1, so column 1 gives 'Z' and column 2 gives 'A'; only columns 1 to 22
     * are valid, others throw ArrayIndexOutOfBoundsException.
     */
    public static final char[] CODE_LETTERS = {'Z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U'};
    public static final String TAG = ProductsLoader.class.getSimpleName();

    public static OkHttpClient client;
    public final ProductList products = new ProductList();
    public final Context context;
    public long loadedAt;
    public long startedAt;
    public LoadCallback callback;
    public int assetsVersion = 0;
    public int toponymsVersion = 0;
    public ProductsListener listener;

    public ProductsLoader(final Context context) {
        this.context = context;
        ProductPrefs.appContext = context;
    }

    /**
     * Built once and shared; later calls return the same client whatever context is passed.
     */
    public static OkHttpClient getClient(Context context) {
        if (client == null) {
            OkHttpClient.Builder builder = TabaccoCommunityOperation.getClient(context).newBuilder();
            builder.retryOnConnectionFailure(true);
            builder.readTimeout(10, TimeUnit.SECONDS);
            builder.addInterceptor(AuthInterceptor.INSTANCE);
            client = builder.build();
        }
        return client;
    }

    /**
     * Kind 0, 33 and 32 give the prefixes "RQ0", "RQE" and "RQW"; row 5, column 3, kind 0 gives
     * "RQ005B". Rows above 99 print three digits. Other kinds log and return "".
     */
    public static String formatProductCode(final GridPosition cp) {
        String productCode = "";
        char letter;
        switch (cp.kind) {
            case 0:
                letter = CODE_LETTERS[cp.column - 1];
                productCode = String.format(Locale.US, "RQ0%02d%s", cp.row, letter);
                break;
            case 33:
                letter = CODE_LETTERS[cp.column - 1];
                productCode = String.format(Locale.US, "RQE%02d%s", cp.row, letter);
                break;
            case 32:
                letter = CODE_LETTERS[cp.column - 1];
                productCode = String.format(Locale.US, "RQW%02d%s", cp.row, letter);
                break;
            default:
                Log.e("getProductFromCatCoord", "z = " + cp.kind + " not supported");
                break;
        }
        return productCode;
    }

    public boolean hasUpdatable() {
        ArrayList updatable = products.updatable;
        return updatable != null && !updatable.isEmpty();
    }

    /**
     * Returns 0 when the updatable list is null or empty.
     */
    public int updatableCount() {
        int count = 0;
        if (hasUpdatable()) {
            count = products.updatable.size();
        }
        return count;
    }

    /**
     * The callback must be a MyTabaccoApplication, since onPostExecute casts it.
     */
    public void load(LoadCallback callback) {
        this.callback = callback;
        new LoadTask().execute((Void) null);
    }

    @SuppressLint("ApplySharedPref")
    public boolean loadProducts() {
        final String asPrefName = ConnectivityChecker.context.getString(R.string.pref_assets_version);
        final String cpvKey = ConnectivityChecker.context.getString(R.string.copied_products_xml_version_key);
        final int lpVersion =
                Integer.parseInt(ConnectivityChecker.context.getString(R.string.bundled_products_xml_version));
        // copia il file dei prodotti incluso se manca o è obsoleto
        SharedPreferences copiedPref =
                ConnectivityChecker.context.getSharedPreferences(asPrefName, Context.MODE_PRIVATE);
        File productsFile = new File(ConnectivityChecker.context.getFilesDir(), "ProductsAndroid.xml");
        if (productsFile.exists()) {
            int ver = copiedPref.getInt(cpvKey, 0);
            ErrorReporter.getInstance().setCustomKey(cpvKey, ver);
            // The bundled file replaces the copy when the stored version is older or equals
            // 20130930.
            if (ver < lpVersion || ver == 20130930) {
                AppUtils.copyAssets("ProductsAndroid.xml", false);
                copiedPref.edit().putInt(cpvKey, lpVersion).commit();  // commit, not apply
            }
        } else {
            AppUtils.copyAssets("ProductsAndroid.xml", false);
            copiedPref.edit().putInt(cpvKey, lpVersion).commit(); // commit, not apply
        }
        // Offline, the copied or previously downloaded file is parsed as it is.
        if (ConnectivityChecker.isOnline(context)) {
            // scarica ProductsAndroid
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://files.example/media/tiles/ProductsAndroid.xml");
            Request request = requestBuilder.build();
            try (Response response = getClient(context).newCall(request).execute()) {
                // A non-success status writes nothing and keeps the previous local file.
                if (response.isSuccessful()) {
                    // Writes the same files-dir file that was checked above and is parsed below.
                    try (FileOutputStream fos =
                                 context.openFileOutput("ProductsAndroid.xml", Context.MODE_PRIVATE);
                         BufferedInputStream input =
                                 new BufferedInputStream(response.body().source().inputStream())) {
                        byte[] data = new byte[1024];
                        int i;
                        // Only the i bytes actually read are written.
                        while ((i = input.read(data)) != -1) {
                            fos.write(data, 0, i);
                        }
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        ErrorReporter.getInstance().report(e);
                    } catch (IOException e) {
                        ErrorReporter.getInstance().report(e);
                    }
                }
            } catch (IOException e) {
                ErrorReporter.getInstance().report(e);
            }
        }

        ProductList products = null;
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput("ProductsAndroid.xml");
            products = ProductsParser.parse(inputStream, this);
        } catch (XmlPullParserException | IOException e) {
            ErrorReporter.getInstance().report(e);
            products = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
        // On failure the current list, updatable and loadedAt stay unchanged.
        if (products != null) {
            // products is final, so the parsed entries are copied into it.
            this.products.clear();
            this.products.addAll(products);
        } else {
            ErrorReporter.getInstance().log("E/" + TAG + ": products = null");
            return false;
        }

        loadedAt = new Date().getTime();
        // copia l'attuale versione corrente nelle sharedpreferences
        final String aprName = this.context.getString(R.string.pref_assets_version);
        final String cprKey = this.context.getString(R.string.copied_products_xml_version_key);
        final SharedPreferences aPrefs =
                context.getSharedPreferences(aprName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor aEdit = aPrefs.edit();
        // Same preferences and key as the bundled-copy check, so the next run compares the bundled
        // version against assetsVersion.
        aEdit.putInt(cprKey, assetsVersion);
        aEdit.commit();  // commit, not apply

        // ricostruisce la lista dei prodotti aggiornabili dallo stato di acquisto salvato
        final ProductList productList = this.products;
        // Rebuilt from scratch on every successful load.
        productList.updatable = new ProductList();
        for (Product product : productList) {
            String purchaseInfo = "";
            Bundle status;
            if (product.isAvailable() || product.isPaid()) {
                Context assetsContext = ProductPrefs.appContext;
                PreferenceStore prefs = new PreferenceStore(assetsContext,
                        assetsContext.getSharedPreferences(product.code, Context.MODE_PRIVATE));
                try {
                    // If reading fails, purchaseInfo stays "" and never matches the prefix below.
                    purchaseInfo = prefs.getString("Purchased", "");
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
                boolean purchased;
                // Counts only a record for the current user and this product: login "User1" and
                // code "RQ005B" need "user1 RQ005B true".
                if (purchaseInfo.startsWith(UserSession.getLoginId().toLowerCase(Locale.ITALY) + " "
                        + product.code + " ")) {
                    purchased = purchaseInfo.endsWith("true");
                } else {
                    purchased = false;
                }
                if (purchased) {
                    // A missing Version gives -1, which is below any non-negative product version.
                    int version = prefs.getInt("Version", -1);
                    boolean downloaded = prefs.getBoolean("Downloaded", false);
                    status = new Bundle();
                    status.putBoolean("Purchased", purchased);
                    status.putInt("Version", version);
                    status.putBoolean("Downloaded", downloaded);
                } else {
                    status = null;
                }
            } else {
                status = null;
            }
            // Products without a matching record keep the flags they already had.
            if (status != null) {
                product.purchased = status.getBoolean("Purchased");
                product.versionPurchased = status.getInt("Version");
                product.downloaded = status.getBoolean("Downloaded");
                // Downloaded version is taken from the same "Version" entry as the purchased one.
                product.versionDownloaded = status.getInt("Version");
            }
            // Owned, downloaded and behind: versionDownloaded 3 with version 4 is added.
            if ((product.purchased || product.isPaid()) && product.downloaded
                    && product.versionDownloaded < product.version) {
                productList.updatable.add(product);
            }
        }

        // Aggiunta del Db Toponimi
        final String tPrefName = context.getString(R.string.pref_assets_version);
        final String ctvKey = context.getString(R.string.copied_toponyms_db_version_key);
        int copiedToponymsVersion = context.getSharedPreferences(tPrefName, Context.MODE_PRIVATE).getInt(ctvKey, 0);
        // With both versions at their default 0 nothing is added; otherwise the toponyms database
        // is appended as a purchased product after the rebuild.
        if (copiedToponymsVersion < toponymsVersion || copiedToponymsVersion == 20130930) {
            TileArchive archive = new TileArchive("Toponyms.db");
            ArrayList<TileArchive> archiveList = new ArrayList<TileArchive>(1);
            archiveList.add(archive);
            Product toponymsProduct =
                    new Product("Toponimi", 2, toponymsVersion, archiveList);
            toponymsProduct.setPurchased(true, toponymsVersion);
            this.products.updatable.add(toponymsProduct);
        }
        return true;
    }

    public interface ProductsListener {
        void onLoaded();
    }

    public interface LoadCallback {
    }

    /**
     * The task holds the loader and its Context until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadTask extends AsyncTask<Void, Void, ProductList> {

        @SuppressLint("ApplySharedPref")
        @Override
        protected ProductList doInBackground(Void... values) {
            ProductList products = null;

            // AsyncTask threads are pooled, so the raised priority remains for later tasks.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // The result is ignored; on failure the previous list is returned.
            loadProducts();
            products = ProductsLoader.this.products;
            return products;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; overlapping loads overwrite this
            // shared start time.
            TimeFormatUtil.startNanos = System.nanoTime();
        }

        @Override
        protected void onPostExecute(ProductList products) {
            TimeFormatUtil.logElapsedTime("LoadAsyncTask");
            ((MyTabaccoApplication) callback).premiumUnlocked = true;
        }
    }
}
