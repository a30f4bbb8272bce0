package com.evmerex.tabaccomapp.catalog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.evmerex.tabaccomapp.R;

import billing.BillingActivity;
import app.billing.PurchaseCallback;
import image.ImageCache;
import image.ImageCacheKeyFactory;
import image.ImageDecoder;
import image.ImageFetcher;
import image.ImageLoadCallback;
import image.ImageLoader;
import image.ImageRequest;
import image.ImageRequestBuilder;
import preview.PreviewLoader;
import pricing.PriceUpdater;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import purchase.BillingPurchase;
import reporting.ErrorReporter;
import skus.BillingDetails;
import text.TextJoiner;
import ui.ActionClickListener;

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
    public ImageLoader imageLoader;

    static {
        NO_FLAGS = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        Intent receivedIntent = getIntent();
        productCode = receivedIntent.getStringExtra("product code");
        if(productCode == null || productCode.isEmpty()) {
            ErrorReporter.getInstance().report(new UnsupportedOperationException("No code found in intent: " + receivedIntent));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        boolean productIsFree = receivedIntent.getBooleanExtra("product is free", false);
        buyButton = findViewById(R.id.buttonBuy);

        if(productIsFree){
            ((TextView)findViewById(R.id.textViewProductTitle)).setText(productCode);
            ((TextView)findViewById(R.id.textViewProductDescription)).setText("");

            buyButton.setText(R.string.label_free);
            buyButton.setOnClickListener(new ActionClickListener(this, 1));
        }

        previewImage = findViewById(R.id.image_view_preview);
        ImageLoadCallback listener = new ImageLoadCallback() {
            @Override
            public void onImageReady() {
                if(previewLoader != null)
                    previewLoader.refresh();
                else previewLoader = new PreviewLoader(previewImage);
            }
        };

        Context ctx = getApplicationContext();
        ImageCacheKeyFactory cacheKeyFactory = new ImageCacheKeyFactory(ProductsLoader.getClient(getApplicationContext()));
        ImageCache imageCache = new ImageCache(ctx);
        ImageFetcher imageFetcher = new ImageFetcher();
        ImageLoader.DisplayOptions defOptions = ImageLoader.DisplayOptions.DEFAULT;
        ImageDecoder imageDecoder = new ImageDecoder(imageCache);
        ImageRequestBuilder urlRequestBuilder =
                new ImageRequestBuilder(ctx, imageFetcher, ImageLoader.DEFAULT_CONFIG, cacheKeyFactory, imageCache, imageDecoder);
        imageLoader = new ImageLoader(ctx, urlRequestBuilder, imageCache, null, defOptions, null, imageDecoder, null, false, false);

        String uri = "https://community.example/media/tiles/preview/" + productCode.replace("RQ", "") + "p.png";
        ImageRequest request;
        if(uri == null)
            request = new ImageRequest(imageLoader, null, 0);
        else {
            if(uri.trim().length() == 0)
                throw new IllegalArgumentException("Path must not be empty.");
            request = new ImageRequest(imageLoader, Uri.parse(uri), 0);
        }
        request.display(previewImage, listener);
    }

    @Override
    public void onStop(){
        super.onStop();
        if(imageLoader != null)
            imageLoader.cancel(previewImage);
    }

    @Override
    public List<String> getSkus() {
        Product product = productCatalog.products.find(productCode);
        if(product != null)
            productSku = product.code.toLowerCase(Locale.ITALY);
        else productSku = productCode.toLowerCase(Locale.ITALY);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buyButton.setOnClickListener(new ActionClickListener(ProductInfoActivity.this, ActionClickListener.PURCHASE));
            }
        });

        int totalSkus = 1;
        List<String> skusList = new ArrayList<>(totalSkus);
        skusList.add(productSku);

        return skusList;
    }

    @Override
    public void onLoaded() {
        String productCode = getIntent().getStringExtra("product code");
        Product product = productCatalog.products.find(productCode);
        if(product != null){
            if(product.downloaded)
                finish();
        }
        else ErrorReporter.getInstance().report(new NullPointerException(TextJoiner.join("product ", productCode, " is null")));
    }

    @Override
    public void onBillingResult(BillingPurchase purchase, BillingDetails details) {
        if(!((Map) details.detailsMap).containsKey(productSku))
            return;

        SkuDetails sku = details.getSkuDetails(productSku);
        runOnUiThread(new PriceUpdater(this, sku, 2));
    }
}
