/*
 * Handles the buttons of a RestoreSelectDialog opened by a RestoreTask. On OK while online over
 * Wi-Fi, it collects the products whose flags are set and starts a RestoreDownloadTask on the
 * thread pool executor with them.
 */
package app.restore;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.catalog.ProductList;
import common.ConnectivityChecker;

public final class RestoreChoiceListener implements DialogInterface.OnClickListener {

    public final RestoreTask task;
    public final ProductList products;

    public RestoreChoiceListener(RestoreTask task, ProductList products) {
        this.task = task;
        this.products = products;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Any other button, or OK while offline or off Wi-Fi, starts nothing.
        if (which == DialogInterface.BUTTON_POSITIVE && ConnectivityChecker.isOnline(task.activity)
                && ConnectivityChecker.isWifi(task.activity)) {
            // RACCOLGO I PRODOTTI SELEZIONATI NEL DIALOG
            final boolean[] selectedFlags = ((RestoreSelectDialog) dialog).selected;
            final ProductList selected = new ProductList(selectedFlags.length);

            // Flags and products share indices, so flags [true, false, true] pick products 0 and
            // 2.
            for (int i = 0; i < selectedFlags.length; ++i) {
                if (selectedFlags[i]) {
                    selected.add(products.get(i));
                }
            }
            selected.trimToSize();

            // An empty selection starts no download.
            if (selected.size() > 0) {
                new RestoreDownloadTask(task.activity, task.session).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ProductList[]{selected});
            }
        }
    }
}
