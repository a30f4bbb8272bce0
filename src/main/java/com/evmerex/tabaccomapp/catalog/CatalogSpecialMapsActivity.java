package com.evmerex.tabaccomapp.catalog;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import billing.BillingActivity;
import app.billing.PurchaseCallback;
import billing.SpecialProductAdapter;
import download.ProductDownloadCallback;
import network.ConnectivityChecker;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import purchase.BillingPurchase;
import reporting.ErrorReporter;
import skus.BillingDetails;
import text.TextJoiner;
import app.ui.ItemClickListener;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatalogSpecialMapsActivity extends BillingActivity implements ProductsLoader.Listener, PurchaseCallback {

    public ListView productList;
    public SpecialProductAdapter adapter;
    public boolean firstLoad = true;
    public Context context;

    public final static int[]
            TILE_IDS_PRIMARY = {7, 9, 32},
            TILE_IDS_SECONDARY = {8, 9, 33};
    public final static double[]
            PRIMARY_COORDS = {46.5378321887, 12.1357388845},
            SECONDARY_COORDS = {45.8844417676, 10.8399187129},
            TERTIARY_COORDS = {46.5059108351, 13.5821785035},
            QUATERNARY_COORDS = {45.615809, 12.1359590};
    public final static String[] SPECIAL_PRODUCT_CODES = {"STW100", "STE100", "SPSILE", "FRE02G", "FRW10N", "FRE13G"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_special_maps);

        productList = (ListView) findViewById(R.id.listViewSpecialProducts);
        firstLoad = false;
        adapter = new SpecialProductAdapter(this);
        loadSpecialProducts();
        productList.setAdapter(adapter);

        context = this;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(productCatalog == null) return;

        productCatalog.listener = this;

        if(isBusy){
            adapter.notifyDataSetChanged();
            isBusy = false;
        }

        productList.setOnItemClickListener(new ItemClickListener(this, 1));

        findViewById(R.id.imageViewHeaderSpecialShadow).bringToFront();
    }

    @Override
    public void onStop(){
        super.onStop();

        if(productCatalog == null) return;

        productCatalog.listener = null;
    }

    public final void loadSpecialProducts(){
        adapter.products.clear();

        if(productCatalog != null) for(String specialCode : SPECIAL_PRODUCT_CODES){
            Product special = productCatalog.products.find(specialCode);
            if(special != null)
                adapter.products.add(special);
            else
                ErrorReporter.getInstance()
                        .report(new NullPointerException(TextJoiner.join("Special product ", specialCode, " is null")));
        }
    }

    public void purchaseProduct(Product product){

        if(!ConnectivityChecker.isConnected(context))
            return;

        if(product.code.startsWith("FR")){
            product.setPurchased(true, product.version);
            refreshItem(product);
            return;
        }

        ProductDownloadCallback downloadAction = new ProductDownloadCallback(this, product);
        TabaccoCommunityOperation operation =
                new TabaccoCommunityOperation(4, null, downloadAction, this);
        operation.execute();
    }

    @Override
    public List<String> getSkus() {
        List<String> skusList = new ArrayList<>(1);
        skusList.add("stw100");
        for(int i = 0; i < 3; i++)
            skusList.add(SPECIAL_PRODUCT_CODES[i].toLowerCase(Locale.ROOT));

        return skusList;
    }

    @Override
    public void onLoaded() {
        loadSpecialProducts();

        if(firstLoad){
            firstLoad = false;
        }

        if(isPaused){
            isBusy = true;
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        isBusy = false;
    }

    @Override
    public void onBillingResult(BillingPurchase purchase, BillingDetails details) {
        if(!((Map) details.detailsMap).containsKey("stw100"))
            return;

        String priceString = details.getSkuDetails("stw100").a();
        adapter.priceText = priceString;
        onLoaded();
        getPreferences(Context.MODE_PRIVATE).edit().putString("pref_key_special_product_price", priceString).apply();
    }
}
