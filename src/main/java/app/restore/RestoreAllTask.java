package app.restore;

import android.app.Activity;
import android.os.AsyncTask;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductsLoader;
import app.catalog.TileArchive;
import common.ConnectivityChecker;
import common.MessageDialog;
import reporting.ErrorReporter;
import app.ui.DialogButtonListener;
import util.TextJoiner;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import java.util.Date;
import java.util.List;

/**
 * Like RestoreTask, but it keeps existing purchases, collects only the products that still need
 * downloading, and also sizes every updatable product so both groups can be offered together.
 */
public class RestoreAllTask extends AsyncTask<List<String>, Integer, ProductList> {

    public static final int STATE_NONE = 0;

    public final ProductList restoredProducts = new ProductList();
    // oggetto da cui recuperare i prodotti
    public final ProductsLoader session;
    // progress dialog del task
	public RestoreProgressDialog progressDialog;
    // activity di riferimento
    public final Activity activity;

    public RestoreAllTask(final RestoreActivity activity, final ProductsLoader session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public ProductList doInBackground(final List<String>... params) {

        final List<String> slots = params[0];

        // RECUPERO I PRODOTTI
        if (!session.loadProducts()) return null;

        int i = 0;
        // The total counts slots plus updatable products, since both loops advance the same
        // counter; for 3 slots and 2 updatables, max is 5.
        final int max = slots.size() + session.updatableCount();

        publishProgress(i, max);

        for (final String code : slots) {
            // INTERROMPO SE IL TASK E' STATO ANNULLATO
            if (isCancelled()) return null;

            if (code == null) {
                publishProgress(++i, max);
                continue;
            }

            final Product product = session.products.findByCode(code);
            if (product == null) {
                publishProgress(++i, max);
                ErrorReporter.getInstance().report(new NullPointerException(TextJoiner.join("product ", code, " is null")));
                continue;
            }

            final boolean add;

            // A product that is already purchased and downloaded is skipped; one purchased but not
            // downloaded is restored; one not purchased is marked purchased in the current version
            // and restored.
            if (product.purchased) {
                if (product.downloaded) {
                    // IGNORO PRODOTTI GIA' SCARICATI
                    add = false;
                } else {
                    // DA RESTAURARE
                    add = true;
                }
            } else {
                // SEGNO IL PRODOTTO COME ACQUISTATO NELLA VERSIONE CORRENTE
                product.setPurchased(true, product.version);

                add = true;
            }

            if (add) {
                // CONTROLLO LA LISTA DEI PACCHETTI PERCHE' GLI EVENTUALI ERRORI VENGONO CATTURATI
                // NEL PROCESSO DI RECUPERO DELLE DIMENSIONI DEI PACCHETTI

                for (final TileArchive pack : product.archives) {
                    // INTERROMPO SE IL TASK E' STATO ANNULLATO
                    if (isCancelled()) return null;

                    // FORZO L'AGGIORNAMENTO DELLA SIZE
                    if (pack.querySize(activity) == -1) return null;
                }

                // LASCIO CHE IL PRODUCT AGGIORNI LA PROPRIA SIZE TOTALE IN BASE ALLA SOMMA DEI SUOI
                // ARCHIVI.
                product.refreshSize();

                // Only products whose archive sizes all came back valid reach this list, since any
                // -1 aborts the task first.
                restoredProducts.add(product);
            }

            // NOTIFICO PRODOTTO CARICATO
            publishProgress(++i, max);
        }

        // ITERO LA LISTA DEI PRODOTTI AGGIORNABILI
        for (final Product product : session.products.updatable) {
            // CONTROLLO LA LISTA DEI PACCHETTI PERCHE' GLI EVENTUALI ERRORI VENGONO CATTURATI
            // NEL PROCESSO DI RECUPERO DELLE DIMENSIONI DEI PACCHETTI

            for (final TileArchive pack : product.archives) {
                // INTERROMPO SE IL TASK E' STATO ANNULLATO
                if (isCancelled()) return null;

                // FORZO L'AGGIORNAMENTO DELLA SIZE
                if (pack.querySize(activity.getApplicationContext()) == -1) return null;
            }

            // LASCIO CHE IL PRODUCT AGGIORNI LA PROPRIA SIZE TOTALE IN BASE ALLA SOMMA DEI SUOI
            // ARCHIVI.
            product.refreshSize();

            // NOTIFICO PRODOTTO CARICATO
            publishProgress(++i, max);
        }

		// RITORNO I PRODOTTI DA RESTAURARE
        return restoredProducts;
    }

    @Override
    public void onCancelled(final ProductList result) {
        // CHIUSURA DELLA PROGRESS DIALOG
        if (!activity.isFinishing()) progressDialog.dismiss();

        RestoreActivity.runningTask = null;
    }

    @Override
    public void onPostExecute(final ProductList result) {
        // DISBLOCCO IL TASK
        RestoreActivity.runningTask = null;

        // SE PRESENTE NOTIFICO IL CALLBACK
        if (this.session != null && this.session.listener != null) {
            // The start time is recorded only when a listener is present.
            this.session.startedAt = new Date().getTime();
            this.session.listener.onLoaded();
        }

        if (!activity.isFinishing()) {
            // CHIUDO LA PROGRESS DIALOG
            progressDialog.dismiss();


            // VISUALIZZO IL MESSAGGIO DI ERRORE DI CONNESSIONE
            if (result == null) {
                new MessageDialog(activity, R.string.error_connection).show();
            } else {

                // CONTROLLO LA DISPONIBILITA' DELLA MEMORIA ESTERNA
                if (!ConnectivityChecker.isExternalStorageAvailable()) {
                    new MessageDialog(activity, R.string.unavailable_ext_memory).show();
                } else {
                    // VISUALIZZO LA LISTA DEI PRODOTTI DA IMPORTARE
                    final ProductList updatable = (ProductList) session.products.updatable.clone();

                    new RestoreGroupSelectDialog(activity, updatable,
                            result,
                            new RestoreMultiChoiceListener(this, updatable, result)).show();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPreExecute() {
        // REGISTRO IL TASK IN ESECUZIONE
        RestoreActivity.runningTask = this;

        // MOSTRO LA PROGRESS DIALOG
        if (!activity.isFinishing()) {
            // The dialog is built here rather than in the constructor, on the UI thread, just
            // before the task starts.
            progressDialog = new RestoreProgressDialog(activity, new DialogButtonListener(this, 2));
            progressDialog.show();
        }
    }

    @Override
    public void onProgressUpdate(final Integer... values) {
        // The first update switches the bar to determinate and sets max from the second value.
        if (progressDialog.isIndeterminate()) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(values[1].intValue());
        }

        progressDialog.setProgress(values[0].intValue());
    }

}
