/*
 * Handles list item taps for two screens, chosen by kind. Kind 0 toggles one row of a
 * TrackSelectDialog and enables its OK button only while at least one row is selected. Any other
 * kind handles a tap on a special-map product: it logs a view_item event, then, depending on the
 * product's state, starts a purchase or a download, or opens the map viewer configured for that
 * product.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.catalog.CatalogSpecialMapsActivity;

import app.catalog.Product;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;

    public ItemClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                TrackSelectDialog trackSelectDialog = (TrackSelectDialog) this.target;
                // XOR with true flips the flag, so a second tap on the same row clears it again.
                trackSelectDialog.selected[position] ^= true;
                trackSelectDialog.adapter.notifyDataSetChanged();
                boolean anySelected = false;
                // The scan stops at the first selected row; if all rows are cleared the OK button
                // is disabled, so the dialog cannot be confirmed with no track chosen.
                for (boolean selected : trackSelectDialog.selected) {
                    if (selected) {
                        anySelected = true;
                        break;
                    }
                }
                trackSelectDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(anySelected);
                return;
            default:
                CatalogSpecialMapsActivity activity = (CatalogSpecialMapsActivity) this.target;
                Product product = (Product) adapterView.getItemAtPosition(position);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.context);
                Bundle bundle = new Bundle();
                // item_name joins code and version, so code STE100 with version 3 is logged as
                // "STE100 v3".
                bundle.putString("item_name", product.code + " v" + product.version);
                bundle.putString("content_type", "CatalogSpecialMapsActivity");
                bundle.putString("item_category", "isAvailable: " + product.isAvailable());
                bundle.putString("item_category2", "isPurchased: " + product.purchased);
                bundle.putString("item_category3", "isFree: " + product.isPaid());
                firebaseAnalytics.logEvent("view_item", bundle);
                // The nesting sets the flow: unavailable products do nothing, available but
                // unpurchased ones go to purchase, purchased but undownloaded ones go to
                // downloadMap, and only downloaded ones open the map.
                if (product.isAvailable()) {
                    if (product.purchased) {
                        if (product.downloaded) {
                            Intent intent = new Intent(activity.context, MapViewActivity.class);
                            // each special map has its own coordinate system and bounds
                            switch (product.code) {
                                case "SPSILE":
                                    intent.putExtra("coordinateType", 3);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_SPSILE);
                                    intent.putExtra("Stradale", false);
                                    break;
                                case "STE100":
                                    intent.putExtra("coordinateType", 1);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_STE100);
                                    intent.putExtra("Stradale", true);
                                    break;
                                case "STW100":
                                    intent.putExtra("coordinateType", 1);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_STW100);
                                    intent.putExtra("Stradale", true);
                                    break;
                                case "FRE02G":
                                    intent.putExtra("coordinateType", 3);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_FRE02G);
                                    intent.putExtra("Stradale", false);
                                    break;
                                case "FRE13G":
                                    intent.putExtra("coordinateType", 3);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_FRE13G);
                                    intent.putExtra("Stradale", false);
                                    break;
                                case "FRW10N":
                                    intent.putExtra("coordinateType", 3);
                                    intent.putExtra("Coords", CatalogSpecialMapsActivity.COORDS_FRW10N);
                                    intent.putExtra("Stradale", false);
                                    break;
                                default:
                                    // An unrecognised code is reported as an IllegalStateException
                                    // but not thrown, so execution continues to startActivity with
                                    // none of the three extras set.
                                    reporting.ErrorReporter.getInstance().report(new IllegalStateException("Product code " + product.code + " not supported"));
                                    break;
                            }
                            activity.startActivity(intent);
                        } else {
                            activity.downloadMap(product);
                        }
                    } else {
                        activity.purchase(product);
                    }
                }
                return;
        }
    }
}
