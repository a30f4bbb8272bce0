package app.restore;

import android.view.View;
import android.widget.AdapterView;

import app.catalog.ProductList;

/**
 * Toggles one product's selection and keeps the dialog's selected byte total in step.
 */
public final class ItemToggleListener implements AdapterView.OnItemClickListener {

	public final RestoreSelectDialog dialog;
	public final ProductList products;

	public ItemToggleListener(RestoreSelectDialog dialog, ProductList products) {
		this.dialog = dialog;
		this.products = products;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// INVERTE LA VISUALIZZAZIONE
		dialog.selected[position] = !dialog.selected[position];
		// AUMENTA O DIMINUISCE LA DIMENSIONE TOTALE DA SCARICARE
		dialog.selectedSize += dialog.selected[position] ? products.get(position).totalSize : -products.get(position).totalSize;

		// AGGIORNAMENTO SIZE E STATO BOTTONE
		dialog.updateSummary();
		// INVERTE LA SPUNTA DEL SINGOLO ELEMENTO
		dialog.adapter.notifyDataSetChanged();
	}
}
