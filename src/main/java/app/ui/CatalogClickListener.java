/*
 * Opens a catalog screen from the splash activity when its button is tapped. It first logs a
 * Firebase Analytics view_item_list event with a fixed item_list_name, then starts the intent
 * supplied at construction.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.SplashActivity;

public final class CatalogClickListener implements View.OnClickListener {
    public final SplashActivity activity;
    public final Intent intent;

    public CatalogClickListener(SplashActivity splashActivity, Intent intent) {
        this.activity = splashActivity;
        this.intent = intent;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SplashActivity splashActivity = this.activity;
        Intent intent = this.intent;
        // The intent is passed in ready-made; this listener adds no extras to it.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(splashActivity);
        Bundle bundle = new Bundle();
        bundle.putString("item_list_name", "Catalogo 1:25.000");
        firebaseAnalytics.logEvent("view_item_list", bundle);
        splashActivity.startActivity(intent);
    }
}
