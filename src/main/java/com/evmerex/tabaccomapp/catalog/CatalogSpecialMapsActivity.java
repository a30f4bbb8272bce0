/*
 * Lists a fixed set of special products taken from the shared catalog and handles buying and
 * downloading them. loadSpecialProducts refills the adapter in SPECIAL_PRODUCT_CODES order on
 * create, on catalog load, and on resume when a refresh was deferred. The activity is the
 * catalog's listener from onResume to onStop. Buying a code starting with "FR" marks it purchased
 * locally; other codes go through a community operation that ends in a download callback. A
 * billing result carrying "stw100" supplies the price shown by the adapter and stores it in
 * preferences.
 */
package com.evmerex.tabaccomapp.catalog;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import app.billing.BillingActivity;
import app.billing.DownloadTask;
import app.billing.PurchaseCallback;
import app.billing.SpecialProductAdapter;
import callbacks.ProductDownloadCallback;
import common.ConnectivityChecker;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import billing.BillingDetails;
import reporting.ErrorReporter;
import util.TextJoiner;
import app.ui.ItemClickListener;

import com.android.billingclient.api.BillingResult;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatalogSpecialMapsActivity extends BillingActivity implements ProductsLoader.ProductsListener, PurchaseCallback {

    public ListView productList;
    public SpecialProductAdapter adapter;
    public boolean firstLoad = true;
    public Context context;

    public final static int[]
            COORDS_STW100 = {7, 9, 32},
            COORDS_STE100 = {8, 9, 33};
    public final static double[]
            COORDS_FRE02G = {46.5378321887, 12.1357388845},
            COORDS_FRW10N = {45.8844417676, 10.8399187129},
            COORDS_FRE13G = {46.5059108351, 13.5821785035},
            COORDS_SPSILE = {45.615809, 12.1359590};
    /**
     * Order here sets list order; a code missing from the catalog is reported and left out of the
     * list.
     */
    public final static String[] SPECIAL_PRODUCT_CODES = {"STW100", "STE100", "SPSILE", "FRE02G", "FRW10N", "FRE13G"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_special_maps);

        productList = findViewById(R.id.listViewSpecialProducts);
        firstLoad = false;
        adapter = new SpecialProductAdapter(this);
        // Products are loaded before the adapter is attached, so the list starts filled.
        loadSpecialProducts();
        productList.setAdapter(adapter);

        context = this;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Without a catalog the activity never becomes its listener and no refresh happens on
        // resume.
        if(productCatalog == null) return;

        productCatalog.listener = this;

        if(refreshPending){
            loadSpecialProducts();
            adapter.notifyDataSetChanged();
            refreshPending = false;
        }

        productList.setOnItemClickListener(new ItemClickListener(this, 1));

        // Keeps the header shadow drawn above the list.
        findViewById(R.id.imageViewHeaderSpecialShadow).bringToFront();
    }

    @Override
    public void onStop(){
        super.onStop();

        if(productCatalog == null) return;

        productCatalog.listener = null;
    }

    public final void loadSpecialProducts(){
        // Cleared first so repeated calls never duplicate rows; with no catalog the list stays
        // empty.
        adapter.products.clear();

        if(productCatalog != null) for(String specialCode : SPECIAL_PRODUCT_CODES){
            Product special = productCatalog.products.findByCode(specialCode);
            if(special != null)
                adapter.products.add(special);
            else
                ErrorReporter.getInstance()
                        .report(new NullPointerException(TextJoiner.join("Special product ", specialCode, " is null")));
        }
    }

    public void purchase(Product product){

        // Offline, the tap does nothing.
        if(!ConnectivityChecker.isOnline(context))
            return;

        // "FR" codes are marked purchased at their current version and redrawn at once, with no
        // network operation.
        if(product.code.startsWith("FR")){
            product.setPurchased(true, product.version);
            refreshItem(product);
            return;
        }

        ProductDownloadCallback downloadAction = new ProductDownloadCallback(this, product);
        // Other codes run community operation 4, whose result goes to ProductDownloadCallback for
        // this product.
        TabaccoCommunityOperation operation =
                new TabaccoCommunityOperation(4, null, downloadAction, this);
        operation.execute();
    }

    /**
     * Downloads a purchased or free special map: size check, then the confirm dialog.
     */
    public void downloadMap(Product product){
        new DownloadTask(this).execute(product);
    }

    @Override
    public List<String> getSkus() {
        // Builds "stw100" followed by the lower-cased first three codes, giving stw100, stw100,
        // ste100, spsile.
        List<String> skusList = new ArrayList<>(1);
        skusList.add("stw100");
        for(int i = 0; i < 3; i++)
            skusList.add(SPECIAL_PRODUCT_CODES[i].toLowerCase(Locale.ROOT));

        return skusList;
    }

    @Override
    public void onLoaded() {
        // May arrive on a worker thread: the list is refilled on the UI thread, or on resume when
        // paused.
        if(firstLoad){
            firstLoad = false;
        }

        if(isPaused){
            refreshPending = true;
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadSpecialProducts();
                adapter.notifyDataSetChanged();
            }
        });

        refreshPending = false;
    }

    @Override
    public void onBillingResult(BillingResult purchase, BillingDetails details) {
        // Results without "stw100" details are ignored; the same price string is used for every
        // row.
        if(!((Map) details.skuDetails).containsKey("stw100"))
            return;

        String priceString = details.getSkuDetails("stw100").getPrice();
        adapter.priceText = priceString;
        // onLoaded reloads the list on the UI thread, or defers it when paused, so the new price
        // appears.
        onLoaded();
        getPreferences(Context.MODE_PRIVATE).edit().putString("pref_key_special_product_price", priceString).apply();
    }
}
