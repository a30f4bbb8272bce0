package app.restore;

import android.os.AsyncTask;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductPrefs;
import app.catalog.ProductsLoader;
import app.catalog.TileArchive;
import common.ConnectivityChecker;
import common.MessageDialog;
import reporting.ErrorReporter;
import util.TextJoiner;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import java.util.List;

/**
 * Refreshes the catalogue, clears all local purchases, then marks as purchased the products whose
 * codes were given and fetches their archive sizes. Returns null on load failure, on a size error
 * or when cancelled.
 */
public class RestoreTask extends AsyncTask<List<String>, Integer, ProductList> {
	
	public final RestoreActivity activity;
	public final RestoreProgressDialog dialog;
	
	// prodotti della sessione
	public final ProductList products;
	// oggetto da cui recuperare i prodotti
	public final ProductsLoader session;
	
	@SuppressWarnings("deprecation")
    public RestoreTask(final RestoreActivity activity, final ProductsLoader session) {
		super();
		
		this.activity = activity;
		this.session = session;
		products = session.products;

		dialog = new RestoreProgressDialog(activity, new CancelDownloadListener(this));
	}
	
	@Override
	public ProductList doInBackground(final List<String>... params) {
		
		// RECUPERO I PRODOTTI
		if (session.loadProducts() == false) return null;
		
		// ELIMINO TUTTI GLI ACQUISTI DOPO IL REFRESH
		for (Product p : products) {
			if (p.purchased) {
				p.purchased = false;
				p.versionPurchased = -1;
				p.downloaded = false;
                p.totalSize = 0;
				
				ProductPrefs.savePreferences(p);
			}
		}
		
		int i = 1;
		final int max = params[0].size();
		// The first update carries the total so the dialog can leave indeterminate mode; later
		// updates only set the position.
		publishProgress(0, max);

		for (final String code : params[0]) {
			// INTERROMPO SE IL TASK E' STATO ANNULLATO
			if (isCancelled()) return null;

			// Null or unknown codes still advance the progress, so the bar always reaches max.
			if (code == null) {
				publishProgress(i++, max);
				continue;
			}

			final Product product = products.findByCode(code);
			if (product == null) {
				publishProgress(i++, max);
				ErrorReporter.getInstance().report(new NullPointerException(TextJoiner.join("product ", code, " is null")));
				continue;
			}

			// SEGNO IL PRODOTTO COME ACQUISTATO NELLA VERSIONE CORRENTE
			product.setPurchased(true, product.version);
			// CONTROLLO I  PACCHETTI

			for (TileArchive pack : product.archives) {
				// INTERROMPO SE IL TASK E' STATO ANNULLATO
				if (isCancelled()) return null;
				// FORZO L'AGGIORNAMENTO DELLA SIZE DI OGNI ARCHIVIO
				if (pack.querySize(activity.getApplicationContext()) == -1) return null;
			}
			// LASCIO CHE IL PRODUCT AGGIORNI LA PROPRIA SIZE TOTALE IN BASE ALLA SOMMA DEI SUOI
			// ARCHIVI
			product.refreshSize();

			// NOTIFICO PRODOTTO CARICATO
			publishProgress(i++, max);
		}

		// Returns the whole session list, not only the restored products; onPostExecute filters it
		// by the purchased flag.
		return products;
	}
	
	@Override
	public void onCancelled() {
		// DISBLOCCO IL TASK
		RestoreActivity.runningTask = null;

		// CHIUDO LA PROGRESS DIALOG
		dialog.dismiss();
		
		super.onCancelled();
	}
	
	@Override
	public void onPostExecute(final ProductList result) {
		// DISBLOCCO IL TASK
		RestoreActivity.runningTask = null;
		// CHIUDO LA PROGRESS DIALOG
		dialog.dismiss();

		// Null means the load, a size query or cancellation failed.
		if (result == null) {
			if (!activity.isFinishing()) {
				new MessageDialog(activity, R.string.error_connection).show();
			}
			return;
		}

		// SE PRESENTE NOTIFICO IL CALLBACK
		if (session.listener != null) session.listener.onLoaded();
		
		// CONTROLLO LA DISPONIBILITA' DELLA MEMORIA ESTERNA
		if (ConnectivityChecker.isExternalStorageAvailable() == false) {
			if (!activity.isFinishing()) {
				new MessageDialog(activity, R.string.unavailable_ext_memory).show();
			}
			return;
		}

		// IMPORTO SOLO QUELLI ACQUISTATI
		final ProductList products = new ProductList();
		
		for (Product product : result) {
			if (product.purchased) products.add(product);
		}

		// VISUALIZZO LA LISTA DEI PRODOTTI DA IMPORTARE
		if (!activity.isFinishing()) {
			new RestoreSelectDialog(activity, products, new RestoreChoiceListener(this, products)).show();
		}
	}
	
	@Override
	public void onPreExecute() {
		// REGISTRO IL TASK IN ESECUZIONE
		RestoreActivity.runningTask = this;

		// VISUALIZZA LA PROGRESS DIALOG DI RIFERIMENTO
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
	
	@Override
	public void onProgressUpdate(final Integer... values) {
		if (dialog.isIndeterminate()) {
			dialog.setIndeterminate(false);
			dialog.setMax(values[1]);
		}
		
		dialog.setProgress(values[0]);
	}

}
