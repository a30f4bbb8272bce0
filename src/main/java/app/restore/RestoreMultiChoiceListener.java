/*
 * Merges two parallel selections of a RestoreGroupSelectDialog: productSelected indexes into
 * products and downloadSelected into otherProducts. RestoreAllTask passes a clone of the updatable
 * list as products and its restorable result as otherProducts, so the two flag arrays must keep
 * the lengths of those lists.
 */
package app.restore;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.catalog.ProductList;
import common.ConnectivityChecker;

import com.evmerex.tabaccomapp.restore.RestoreActivity;

/**
 * OK handler for RestoreGroupSelectDialog: it merges the ticked updatable products and the ticked
 * restorable products into one download, but only while online over Wi-Fi.
 */
public final class RestoreMultiChoiceListener implements DialogInterface.OnClickListener {

    public final RestoreAllTask task;
    public final ProductList products;
    public final ProductList otherProducts;

    public RestoreMultiChoiceListener(RestoreAllTask task, ProductList products, ProductList otherProducts) {
        this.task = task;
        this.products = products;
        this.otherProducts = otherProducts;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && ConnectivityChecker.isOnline(task.activity)
                && ConnectivityChecker.isWifi(task.activity)) {
            // RACCOLGO I PRODOTTI SELEZIONATI IN ENTRAMBE LE LISTE DEL DIALOG
            final RestoreGroupSelectDialog selectDialog = (RestoreGroupSelectDialog) dialog;
            final boolean[] firstFlags = selectDialog.productSelected;
            final boolean[] secondFlags = selectDialog.downloadSelected;
            // Capacity is the sum of both flag arrays, the most that can be ticked; trimToSize
            // then drops the unused slots.
            final ProductList selected = new ProductList(firstFlags.length + secondFlags.length);

            // Picks from the first list are appended before those of the second; first flags
            // [true, false] and second [false, true] give products[0] then otherProducts[1].
            for (int i = 0; i < firstFlags.length; ++i) {
                if (firstFlags[i]) {
                    selected.add(products.get(i));
                }
            }
            for (int i = 0; i < secondFlags.length; ++i) {
                if (secondFlags[i]) {
                    selected.add(otherProducts.get(i));
                }
            }
            selected.trimToSize();

            // With nothing ticked in either list no download is started.
            if (!selected.isEmpty()) {
                // The activity field is typed as Activity, so it is cast back; RestoreAllTask's
                // constructor takes a RestoreActivity, so the cast holds for tasks built there.
                new RestoreDownloadTask((RestoreActivity) task.activity, task.session).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ProductList[]{selected});
            }
        }
    }
}
