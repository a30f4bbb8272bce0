/*
 * Serves two unrelated click actions, chosen by kind, and casts target to the owner that kind
 * expects. Kind 0 opens the map screen from a track's details, centred on that track's first
 * stored point when one exists, and then finishes the track list activity. Kind 1 marks the
 * product shown by a ProductInfoActivity as purchased and redraws it, or reports the product as
 * missing.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import app.catalog.Product;
import tracking.TrackSession;
import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.TracksListActivity;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;
import geo.UtmPoint;
import reporting.ErrorReporter;

public final class MapOrFreeProductClickListener implements View.OnClickListener {
    private final int kind;
    private final Object target;

    public MapOrFreeProductClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: {
                TrackListDetailsFragment fragment = (TrackListDetailsFragment) target;
                Activity activity = (TracksListActivity) fragment.requireActivity();
                TrackSession track = fragment.track;
                Intent intent = new Intent(activity.getApplicationContext(), MapViewActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing map activity in the task to the front
                // and removes the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("coordinateType", 2);
                // First point of the track, to center the map on it
                Cursor cursor = ((BaseTrackApplication) activity.getApplication()).recorder.db
                        .query("points", new String[]{"_id", "easting", "northing", "lonzone", "track_id"},
                                "track_id=?", new String[]{String.valueOf(track.id)}, null, null, "_id ASC", "1");
                cursor.getCount();
                // The query sorts by _id ascending with a limit of 1, so the loop runs at most
                // once. For a track with no points, point stays null and the map opens without any
                // position extras.
                UtmPoint point = null;
                while (cursor.moveToNext()) {
                    point = new UtmPoint(cursor.getFloat(cursor.getColumnIndex("easting")),
                            cursor.getFloat(cursor.getColumnIndex("northing")),
                            cursor.getInt(cursor.getColumnIndex("lonzone")));
                }
                cursor.close();
                if (point != null) {
                    intent.putExtra("easting", point.easting);
                    intent.putExtra("northing", point.northing);
                    intent.putExtra("zoneNum", point.zone);
                }
                // The list activity is finished right after the map is started, so going back from
                // the map does not return to it.
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case 1: {
                ProductInfoActivity activity = (ProductInfoActivity) target;
                Product product = activity.productCatalog.products.findByCode(activity.productCode);
                if (product != null) {
                    product.setPurchased(true, product.version);
                    activity.refreshItem(product);
                } else {
                    // A product code that matches no catalog entry is reported as a
                    // NullPointerException rather than thrown, so the click leaves the screen as
                    // it was.
                    ErrorReporter.getInstance().report(
                            new NullPointerException("product " + activity.productCode + " is null"));
                }
                break;
            }
        }
    }
}
