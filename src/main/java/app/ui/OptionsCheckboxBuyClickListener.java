/*
 * Handles clicks for three unrelated screens with one listener class, choosing the behaviour by
 * the action code stored with the host object. Action 0 opens the map legend popup and action 1
 * saves a track's visibility checkbox. Any other action starts the download of the product shown
 * on the product info screen. The host is cast without a check, so it must have the type that its
 * action expects or the click throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import app.catalog.Product;
import callbacks.ProductDownloadCallback;
import popup.MapLegendPopup;
import reporting.ErrorReporter;
import tracking.TrackSession;

public final class OptionsCheckboxBuyClickListener implements View.OnClickListener {
    /** ProductInfoActivity's buy button: any action other than 0 and 1. */
    public static final int PURCHASE = 2;
    public final int action;
    public final Object host;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MapViewActivity mapViewActivity = (MapViewActivity) this.host;

                // The popup is anchored to the clicked view and raised by a third of its height;
                // for a 90-pixel view the y offset is -30.
                new MapLegendPopup(mapViewActivity).showAsDropDown(view, 0, -(view.getHeight() / 3));
                return;
            case 1:
                TrackListFragment.TrackAdapter adapter = (TrackListFragment.TrackAdapter) this.host;

                CheckBox checkBox = (CheckBox) view;
                // The checkbox carries its TrackSession as the view tag, so the adapter must set
                // that tag when it binds the row.
                TrackSession trackSession = (TrackSession) checkBox.getTag();
                trackSession.visible = checkBox.isChecked();

                // The visible flag is stored as 1 or 0, and the other fields are written back
                // unchanged.
                adapter.fragment.database.updateTrack(trackSession.id, trackSession.name, trackSession.notes, trackSession.visible ? 1 : 0, trackSession.color);
                // The details switch is looked up in the activity, so it is synced only in
                // dual-pane mode and only when that view exists.
                TrackListFragment listFragment = adapter.fragment;
                // Keep the details switch in sync when both panes are shown
                if (listFragment.dualPane && (listFragment.requireActivity().findViewById(R.id.switchCompatTrackEnabled) != null)) {
                    ((CompoundButton) listFragment.requireActivity().findViewById(R.id.switchCompatTrackEnabled)).setChecked(trackSession.visible);
                    return;
                }
                return;
            default:
                ProductInfoActivity productInfoActivity = (ProductInfoActivity) this.host;

                String productCode = productInfoActivity.getIntent().getStringExtra("product code");
                // The product code comes from the intent extra, while the error report below names
                // the activity's productCode field instead.
                Product product = productInfoActivity.productCatalog.products.findByCode(productCode);
                // A found product starts community operation 4 with a download callback; a missing
                // product is reported to the error reporter rather than thrown.
                if (product != null) {
                    new TabaccoCommunityOperation(4, null, new ProductDownloadCallback(productInfoActivity, product), productInfoActivity).execute();
                    return;
                }
                ErrorReporter.getInstance().report(new NullPointerException("product " + productInfoActivity.productCode + " is null"));
                return;
        }
    }

    public OptionsCheckboxBuyClickListener(Object host, int action) {
        this.action = action;
        this.host = host;
    }
}
