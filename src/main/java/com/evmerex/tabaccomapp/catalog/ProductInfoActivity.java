/*
 * Shows one product named by the "product code" extra, with a preview image and a buy or free
 * button. A missing or empty code is reported and the activity finishes cancelled. The preview is
 * fetched with Picasso over the catalog's HTTP client, and a PreviewLoader wraps the image once it
 * arrives. getSkus picks the product's SKU and, for paid products, installs the purchase listener;
 * onBillingResult then posts the price to the button. When the catalog reports the product
 * downloaded, the screen closes itself.
 */
package com.evmerex.tabaccomapp.catalog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.evmerex.tabaccomapp.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.billing.BillingActivity;
import app.billing.PurchaseCallback;
import preview.PreviewLoader;
import pricing.PriceUpdater;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import billing.BillingDetails;
import reporting.ErrorReporter;
import util.TextJoiner;
import app.ui.MapOrFreeProductClickListener;
import app.ui.OptionsCheckboxBuyClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductInfoActivity extends BillingActivity implements PurchaseCallback {

    public static final int NO_FLAGS;
    public Button buyButton;
    public String productCode, productSku;
    public ImageView previewImage;
    public PreviewLoader previewLoader;
    public Picasso imageLoader;

    static {
        NO_FLAGS = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        Intent receivedIntent = getIntent();
        productCode = receivedIntent.getStringExtra("product code");
        // Returning here keeps the rest of onCreate from running without a code, which also leaves
        // imageLoader null.
        if(productCode == null || productCode.isEmpty()) {
            ErrorReporter.getInstance().report(new UnsupportedOperationException("No code found in intent: " + receivedIntent));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        boolean productIsFree = receivedIntent.getBooleanExtra("product is free", false);
        buyButton = findViewById(R.id.buttonBuy);

        // Free products get their title, an empty description and the free button now; paid ones
        // get their buy listener later in getSkus.
        if(productIsFree){
            ((TextView)findViewById(R.id.textViewProductTitle)).setText(productCode);
            ((TextView)findViewById(R.id.textViewProductDescription)).setText("");

            buyButton.setText(R.string.label_free);
            buyButton.setOnClickListener(new MapOrFreeProductClickListener(this, 1));
        }

        previewImage = findViewById(R.id.image_view_preview);
        // First successful load creates a PreviewLoader around the image, later ones refresh it;
        // errors leave the view as it was.
        Callback listener = new Callback() {
            @Override
            public void onSuccess() {
                if(previewLoader != null)
                    previewLoader.refresh();
                else previewLoader = new PreviewLoader(previewImage);
            }

            @Override
            public void onError(Exception e) {
            }
        };

        Context ctx = getApplicationContext();
        // The preview comes through the catalog client, which carries the server's authorization.
        OkHttp3Downloader downloader = new OkHttp3Downloader(ProductsLoader.getClient(getApplicationContext()));
        LruCache imageCache = new LruCache(ctx);
        // IDENTITY passes every request through unchanged.
        Picasso.RequestTransformer defOptions = Picasso.RequestTransformer.IDENTITY;
        imageLoader = new Picasso.Builder(ctx).downloader(downloader).memoryCache(imageCache)
                .requestTransformer(defOptions).build();

        // Preview name is the code with every "RQ" removed plus "p.png", e.g. "RQ12" gives
        // "12p.png".
        String uri = "https://community.example/media/tiles/preview/" + productCode.replace("RQ", "") + "p.png";
        RequestCreator request;
        if(uri == null)
            request = imageLoader.load((Uri) null);
        else {
            if(uri.trim().length() == 0)
                throw new IllegalArgumentException("Path must not be empty.");
            request = imageLoader.load(Uri.parse(uri));
        }
        // Loads asynchronously into previewImage and reports through the callback above.
        request.into(previewImage, listener);
    }

    @Override
    public void onStop(){
        super.onStop();
        // imageLoader is null when onCreate finished early, so the pending preview request is
        // cancelled only if one was made.
        if(imageLoader != null)
            imageLoader.cancelRequest(previewImage);
    }

    @Override
    public List<String> getSkus() {
        // SKU is the catalog product's code lower-cased with the Italian locale, or the intent's
        // code when the catalog lacks it.
        Product product = productCatalog.products.findByCode(productCode);
        if(product != null)
            productSku = product.code.toLowerCase(Locale.ITALY);
        else productSku = productCode.toLowerCase(Locale.ITALY);

        // A free product keeps its free button and has no Play price.
        if(getIntent().getBooleanExtra("product is free", false))
            return new ArrayList<>(0);

        // Posted to the UI thread to swap the button's listener for a purchase click.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buyButton.setOnClickListener(new OptionsCheckboxBuyClickListener(ProductInfoActivity.this, OptionsCheckboxBuyClickListener.PURCHASE));
            }
        });

        int totalSkus = 1;
        List<String> skusList = new ArrayList<>(totalSkus);
        skusList.add(productSku);

        return skusList;
    }

    @Override
    public void onLoaded() {
        // Looks the product up again by the intent's code; once it is downloaded this screen has
        // nothing left to offer and finishes.
        String productCode = getIntent().getStringExtra("product code");
        Product product = productCatalog.products.findByCode(productCode);
        if(product != null){
            if(product.downloaded)
                finish();
        }
        else ErrorReporter.getInstance().report(new NullPointerException(TextJoiner.join("product ", productCode, " is null")));
    }

    @Override
    public void onBillingResult(BillingResult purchase, BillingDetails details) {
        // Results lacking this product's SKU are ignored; the price is applied on the UI thread by
        // PriceUpdater.
        if(!((Map) details.skuDetails).containsKey(productSku))
            return;

        SkuDetails sku = details.getSkuDetails(productSku);
        runOnUiThread(new PriceUpdater(this, sku, 2));
    }
}
